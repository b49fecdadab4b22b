// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces.actions;

/** Base of a space's administration actions: only the space's administrators may use them. */
public abstract class AbstractSpaceAdminAction extends AbstractSpaceAction implements SpaceAdministrative {

    @Override
    public boolean isPermitted() {
        return getSpace() != null
                && spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", getSpace(), getAuthenticatedUser());
    }
}
