// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.model.pagination;

/**
 * Which page of results to give: the offset of the first one and how many.
 */
public class SimplePageRequest {

    private final int start;
    private final int limit;

    public SimplePageRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
