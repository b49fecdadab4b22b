// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2;

import java.util.Iterator;
import java.util.List;

/**
 * The hits of a site search.
 */
public class SearchResults implements Iterable<SearchResult> {

    private final List<SearchResult> results;

    public SearchResults(List<SearchResult> results) {
        this.results = results;
    }

    public Iterator<SearchResult> iterator() {
        return results.iterator();
    }
}
