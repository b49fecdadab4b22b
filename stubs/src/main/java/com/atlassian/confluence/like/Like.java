// Stand-in for the wiki server's API.
package com.atlassian.confluence.like;

import com.atlassian.user.User;

/** A user's like of a piece of content. */
public class Like {
    private final User user;

    public Like(User user) {
        this.user = user;
    }

    public String getUsername() {
        return user.getName();
    }
}
