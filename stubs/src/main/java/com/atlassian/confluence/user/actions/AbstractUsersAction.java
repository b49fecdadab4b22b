// Stand-in for the wiki server's API.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;

/** Base of actions about one user (request parameter "username"). */
public abstract class AbstractUsersAction extends ConfluenceActionSupport {

    private String username;

    public void setUsername(String username) {
        this.username = username;
    }

    public ConfluenceUser getUser() {
        return username == null ? null : userAccessor.getUserByName(username);
    }
}
