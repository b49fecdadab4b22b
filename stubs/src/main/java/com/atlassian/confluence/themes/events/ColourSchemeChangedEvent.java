// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** The global colour scheme (space key null) or a space's colour scheme was changed. */
public class ColourSchemeChangedEvent extends ConfluenceEvent {
    private final String spaceKey;

    public ColourSchemeChangedEvent(Object source, boolean coloursChanged, String spaceKey) {
        super(source);
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
