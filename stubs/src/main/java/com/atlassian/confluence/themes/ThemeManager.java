// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.themes.events.ThemeChangedEvent;
import com.atlassian.event.api.EventPublisher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The theme of the site and of each space, by theme module key ("plugin-key:module-key"). A
 * space without a theme of its own uses the global theme; no key means the server's default look.
 */
public class ThemeManager {
    private final EventPublisher eventPublisher;
    private final Map<String, Theme> themes = new HashMap<>();
    private final Map<String, String> spaceThemeKeys = new HashMap<>();
    private String globalThemeKey;

    public ThemeManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /** Makes a theme module available under its complete key (done when the plug-in is loaded). */
    public void registerTheme(String themeModuleKey, Theme theme) {
        themes.put(themeModuleKey, theme);
    }

    public String getGlobalThemeKey() {
        return globalThemeKey;
    }

    public Theme getGlobalTheme() {
        return globalThemeKey == null ? null : themes.get(globalThemeKey);
    }

    /** An empty or null key returns to the default look. */
    public void setGlobalTheme(String themeKey) {
        String newKey = themeKey == null || themeKey.isEmpty() ? null : themeKey;
        String oldKey = globalThemeKey;
        checkKnown(newKey);
        globalThemeKey = newKey;
        if (!Objects.equals(oldKey, newKey)) {
            eventPublisher.publish(new ThemeChangedEvent(this, null, newKey));
        }
    }

    /** The space's own theme key, or null when the space uses the global theme. */
    public String getSpaceThemeKey(String spaceKey) {
        return spaceThemeKeys.get(spaceKey);
    }

    /** The theme in use in the space: its own, else the global one. */
    public Theme getSpaceTheme(String spaceKey) {
        String key = getSpaceThemeKey(spaceKey);
        return key == null ? getGlobalTheme() : themes.get(key);
    }

    /** An empty or null key makes the space use the global theme again. */
    public void setSpaceTheme(String spaceKey, String themeKey) {
        String newKey = themeKey == null || themeKey.isEmpty() ? null : themeKey;
        checkKnown(newKey);
        String oldKey = newKey == null ? spaceThemeKeys.remove(spaceKey) : spaceThemeKeys.put(spaceKey, newKey);
        if (!Objects.equals(oldKey, newKey)) {
            eventPublisher.publish(new ThemeChangedEvent(this, spaceKey, newKey));
        }
    }

    private void checkKnown(String themeKey) {
        if (themeKey != null && !themes.containsKey(themeKey)) {
            throw new IllegalArgumentException("No such theme: " + themeKey);
        }
    }
}
