// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2;

/**
 * A condition content must meet to be found.
 */
public interface SearchQuery {

    /** Whether content in that space meets the condition. */
    boolean matchesSpace(String spaceKey);
}
