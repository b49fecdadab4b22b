// Stand-in for the wiki server's API.
package com.atlassian.crowd.embedded.api;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;

import java.util.ArrayList;
import java.util.List;

/** Searches the site's user directory (the user accessor's groups). */
public class CrowdService {
    private final UserAccessor userAccessor;

    public CrowdService(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** Groups (or their names, for a String return type) matching the query. */
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(GroupQuery<T> query) {
        TermRestriction<?> restriction = query.getRestriction();
        List<T> result = new ArrayList<>();
        int index = 0;
        for (com.atlassian.user.Group group : userAccessor.getGroups()) {
            if (restriction != null && GroupTermKeys.NAME.equals(restriction.getProperty())
                    && !restriction.getMatchMode().matches(group.getName(), String.valueOf(restriction.getValue()))) {
                continue;
            }
            if (index++ < query.getStartIndex()) {
                continue;
            }
            if (query.getMaxResults() >= 0 && result.size() >= query.getMaxResults()) {
                break;
            }
            result.add((T) (query.getReturnType() == String.class ? group.getName() : group));
        }
        return result;
    }
}
