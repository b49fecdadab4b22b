// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** The global theme (space key null) or a space's theme was changed. */
public class ThemeChangedEvent extends ConfluenceEvent {
    private final String spaceKey;
    private final String oldThemeKey;
    private final String newThemeKey;

    public ThemeChangedEvent(Object source, String spaceKey, String oldThemeKey, String newThemeKey) {
        super(source);
        this.spaceKey = spaceKey;
        this.oldThemeKey = oldThemeKey;
        this.newThemeKey = newThemeKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getOldThemeKey() {
        return oldThemeKey;
    }

    public String getNewThemeKey() {
        return newThemeKey;
    }
}
