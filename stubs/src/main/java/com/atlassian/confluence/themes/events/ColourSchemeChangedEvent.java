// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** The global colour scheme (space key null) or a space's colour scheme was changed. */
public class ColourSchemeChangedEvent extends ConfluenceEvent {
    private final boolean coloursChanged;
    private final String spaceKey;

    /** coloursChanged: the colours themselves changed, not only the choice of scheme. */
    public ColourSchemeChangedEvent(Object source, boolean coloursChanged, String spaceKey) {
        super(source);
        this.coloursChanged = coloursChanged;
        this.spaceKey = spaceKey;
    }

    public boolean isColoursChanged() {
        return coloursChanged;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
