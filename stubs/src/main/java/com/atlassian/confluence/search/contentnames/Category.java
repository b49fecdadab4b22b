// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.contentnames;

/**
 * The kinds of things the content name search finds.
 */
public enum Category {
    PAGES, BLOGS, PEOPLE
}
