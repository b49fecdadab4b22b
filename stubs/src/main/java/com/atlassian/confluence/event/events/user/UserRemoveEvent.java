// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.user;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class UserRemoveEvent extends ConfluenceEvent {

    public UserRemoveEvent(Object source) {
        super(source);
    }
}
