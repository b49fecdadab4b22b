// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2.sort;

/**
 * Sorts search results by title.
 */
public final class TitleSort {

    public static final TitleSort ASCENDING = new TitleSort();

    private TitleSort() {
    }
}
