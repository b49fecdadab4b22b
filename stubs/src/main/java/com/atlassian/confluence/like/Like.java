// Stand-in for the wiki server's API.
package com.atlassian.confluence.like;

import com.atlassian.user.User;

import java.util.Date;

/** A user's like of a piece of content. */
public class Like {
    private final long contentId;
    private final User user;
    private final Date createdDate = new Date();

    public Like(long contentId, User user) {
        this.contentId = contentId;
        this.user = user;
    }

    public long getContentId() {
        return contentId;
    }

    public String getUsername() {
        return user.getName();
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
