// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.user;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.user.User;

public class UserReactivateEvent extends ConfluenceEvent {
    private final User user;

    public UserReactivateEvent(Object source, User user) {
        super(source);
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
