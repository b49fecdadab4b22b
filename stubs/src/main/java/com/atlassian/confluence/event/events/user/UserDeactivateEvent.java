// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.user;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class UserDeactivateEvent extends ConfluenceEvent {

    public UserDeactivateEvent(Object source) {
        super(source);
    }
}
