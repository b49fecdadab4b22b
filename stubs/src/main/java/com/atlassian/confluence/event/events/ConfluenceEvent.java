// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject {
    private final long timestamp = System.currentTimeMillis();

    public ConfluenceEvent(Object source) {
        super(source);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
