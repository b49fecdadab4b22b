// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ISearch;

/**
 * Builds the common searches.
 */
public class PredefinedSearchBuilder {

    public ISearch buildSiteSearch(SearchQueryParameters parameters, int startOffset, int limit) {
        return new ISearch(parameters, startOffset, limit);
    }
}
