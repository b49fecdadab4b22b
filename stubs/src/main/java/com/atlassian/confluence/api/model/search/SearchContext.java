// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.model.search;

/**
 * Where a search is run from (the stand-in's searches do not depend on it).
 */
public class SearchContext {

    private SearchContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public SearchContext build() {
            return new SearchContext();
        }
    }
}
