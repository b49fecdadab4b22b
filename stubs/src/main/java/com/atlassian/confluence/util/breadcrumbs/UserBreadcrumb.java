// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.user.User;

/** A user (full name), linking to the user's profile. */
public abstract class UserBreadcrumb extends AbstractBreadcrumb {

    protected UserBreadcrumb(User user) {
        super(user == null ? null : user.getFullName(), user == null ? null : "/display/~" + user.getName());
    }
}
