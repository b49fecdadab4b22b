// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent extends ConfluenceEvent {
    private final Space space;

    public SpaceRemoveEvent(Object source, Space space) {
        super(source);
        this.space = space;
    }

    public Space getSpace() {
        return space;
    }
}
