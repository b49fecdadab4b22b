// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

/** The server's list of a space's recent blog posts. */
public class RecentBlogPostsAction extends AbstractSpaceAction {
}
