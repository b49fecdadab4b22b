// Stand-in for the wiki server's API.
package com.atlassian.confluence.user.actions;

/** Base of a user's profile pages. */
public abstract class AbstractUserProfileAction extends AbstractUsersAction {
}
