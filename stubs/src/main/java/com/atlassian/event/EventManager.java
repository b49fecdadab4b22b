// Stand-in for the wiki server's API.
package com.atlassian.event;

import com.atlassian.event.api.EventPublisher;

/** The wiki server's older event API; hands events on to the EventPublisher. */
public class EventManager {

    private final EventPublisher eventPublisher;

    public EventManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void publishEvent(Object event) {
        eventPublisher.publish(event);
    }
}
