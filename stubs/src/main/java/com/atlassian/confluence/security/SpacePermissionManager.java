// Stand-in for the wiki server's API.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

/** Space permissions by their names; hands on to the PermissionManager's rules. */
public class SpacePermissionManager {

    private final PermissionManager permissionManager;

    public SpacePermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** permissionType: "SETSPACEPERMISSIONS" (administer the space), "VIEWSPACE" or "EDITSPACE". */
    public boolean hasPermission(String permissionType, Space space, User user) {
        Permission permission;
        if ("SETSPACEPERMISSIONS".equals(permissionType)) {
            permission = Permission.ADMINISTER;
        } else if ("VIEWSPACE".equals(permissionType)) {
            permission = Permission.VIEW;
        } else if ("EDITSPACE".equals(permissionType)) {
            permission = Permission.EDIT;
        } else {
            throw new IllegalArgumentException("Unknown space permission " + permissionType);
        }
        return permissionManager.hasPermission(user, permission, space);
    }
}
