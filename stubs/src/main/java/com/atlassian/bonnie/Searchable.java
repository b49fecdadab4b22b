// Stand-in for the wiki server's API.
package com.atlassian.bonnie;

/** Content the search can find. */
public interface Searchable {
}
