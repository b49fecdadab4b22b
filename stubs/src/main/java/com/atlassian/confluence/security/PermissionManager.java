// Stand-in for the wiki server's API.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The site's rules: members of confluence-administrators may do everything, other logged-in
 * users may view, edit and create, anonymous users may only view. Content restricted to a group
 * may be viewed and edited only by its members (and administrators).
 */
public class PermissionManager {
    private final UserAccessor userAccessor;
    private final Map<Object, String> restrictedTo = new HashMap<>();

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
        if (restrictedTo.containsKey(target) && (user == null || !userAccessor.hasMembership(restrictedTo.get(target), user))) {
            return false;
        }
        if (permission == Permission.VIEW) {
            return true;
        }
        return permission == Permission.EDIT && user != null && !userAccessor.isDeactivated(user);
    }

    /** Restricts viewing and editing the content (a page, a space, ...) to the group's members. */
    public void restrictTo(Object target, String groupName) {
        restrictedTo.put(target, groupName);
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
