// Stand-in for the wiki server's API.
package com.atlassian.user;

import com.atlassian.confluence.user.UserAccessor;

/** Group look-ups; the groups and memberships live in the user accessor. */
public class GroupManager {
    private final UserAccessor userAccessor;

    public GroupManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public Group getGroup(String groupName) throws EntityException {
        return userAccessor.getGroup(groupName);
    }

    public boolean hasMembership(Group group, User user) throws EntityException {
        if (group == null) {
            throw new EntityException("No group given");
        }
        return user != null && userAccessor.hasMembership(group.getName(), user);
    }
}
