// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2;

/**
 * One hit of a site search.
 */
public class SearchResult {

    private final String title;
    private final String spaceKey;

    public SearchResult(String title, String spaceKey) {
        this.title = title;
        this.spaceKey = spaceKey;
    }

    public String getTitle() {
        return title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
