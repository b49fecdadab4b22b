// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.user;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class UserReactivateEvent extends ConfluenceEvent {

    public UserReactivateEvent(Object source) {
        super(source);
    }
}
