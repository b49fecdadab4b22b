// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

/**
 * Content in one space.
 */
public class InSpaceQuery implements SearchQuery {

    private final String spaceKey;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean matchesSpace(String key) {
        return spaceKey.equals(key);
    }
}
