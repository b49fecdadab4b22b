// Stand-in for the wiki server's API.
package com.atlassian.crowd.event.user;

import com.atlassian.user.User;

public class UserRenamedEvent {
    private final Object source;
    private final User user;
    private final String oldUsername;

    public UserRenamedEvent(Object source, User user, String oldUsername) {
        this.source = source;
        this.user = user;
        this.oldUsername = oldUsername;
    }

    public Object getSource() {
        return source;
    }

    public User getUser() {
        return user;
    }

    public String getOldUsername() {
        return oldUsername;
    }
}
