// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** The global theme (space key null) or a space's theme was changed. */
public class ThemeChangedEvent extends ConfluenceEvent {
    private final String spaceKey;
    private final String newThemeKey;

    public ThemeChangedEvent(Object source, String spaceKey, String newThemeKey) {
        super(source);
        this.spaceKey = spaceKey;
        this.newThemeKey = newThemeKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getNewThemeKey() {
        return newThemeKey;
    }
}
