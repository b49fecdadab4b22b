// Stand-in for the wiki server's API.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The site's rules: members of confluence-administrators may do everything, other logged-in
 * users may view, edit and create, anonymous users may only view.
 */
public class PermissionManager {
    private final UserAccessor userAccessor;

    public PermissionManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public boolean isConfluenceAdministrator(User user) {
        return user != null && !userAccessor.isDeactivated(user)
                && userAccessor.hasMembership(UserAccessor.GROUP_CONFLUENCE_ADMINS, user);
    }

    /** The target (space, page, attachment, ...) may be null for a site-wide check. */
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (isConfluenceAdministrator(user)) {
            return true;
        }
        if (permission == Permission.VIEW) {
            return true;
        }
        return permission == Permission.EDIT && user != null && !userAccessor.isDeactivated(user);
    }

    /** Whether the user may create content of the given type inside the container. */
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return hasPermission(user, Permission.EDIT, container);
    }

    /** The entities of the list the user has the permission on, in their order. */
    public <T> List<T> getPermittedEntities(User user, Permission permission, List<? extends T> entities) {
        List<T> permitted = new ArrayList<>();
        for (T entity : entities) {
            if (hasPermission(user, permission, entity)) {
                permitted.add(entity);
            }
        }
        return permitted;
    }
}
