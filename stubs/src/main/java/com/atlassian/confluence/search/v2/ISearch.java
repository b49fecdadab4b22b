// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.service.SearchQueryParameters;

/**
 * A search ready to run: its parameters and the window of results wanted.
 */
public class ISearch {

    private final SearchQueryParameters parameters;
    private final int startOffset;
    private final int limit;

    public ISearch(SearchQueryParameters parameters, int startOffset, int limit) {
        this.parameters = parameters;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQueryParameters getParameters() {
        return parameters;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getLimit() {
        return limit;
    }
}
