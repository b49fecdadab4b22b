// Stand-in for the wiki server's API.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

/** Groups whose property matches the restriction; maxResults -1 means all. */
public class GroupQuery<T> {
    private final Class<T> returnType;
    private final TermRestriction<?> restriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * This stub drops the group type, which Crowd's GroupQuery keeps as part of the query.
     */
    public GroupQuery(Class<T> returnType, GroupType groupType, TermRestriction<?> restriction, int startIndex,
            int maxResults) {
        this.returnType = returnType;
        this.restriction = restriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public TermRestriction<?> getRestriction() {
        return restriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
