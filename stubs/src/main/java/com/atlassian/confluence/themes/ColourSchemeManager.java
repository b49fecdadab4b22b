// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.setup.settings.SpaceSettings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.event.api.EventPublisher;

import java.util.HashMap;
import java.util.Map;

/**
 * The site's and the spaces' colour schemes. Which one applies is a setting: the site uses its
 * own ("custom") scheme or the default ("theme"); a space uses the site's ("global") or its own
 * ("custom"). Colours a saved scheme leaves unset come from the one it falls back to.
 */
public class ColourSchemeManager {
    private static final String[] DEFAULT_COLOURS = {
            "#205081", "#ffffff", "#3b73af", "#ffffff", "#ffffff", "#3b73af", "#ebf2f9", "#333333", "#3b73af",
            "#ffffff", "#3b73af", "#ffffff", "#999999", "#333333", "#3b73af", "#cccccc", "#3b73af", "#ffffff",
            "#205081", "#ffffff"};

    private final EventPublisher eventPublisher;
    private final SettingsManager settingsManager;
    private final BaseColourScheme defaultScheme = new BaseColourScheme();
    private BaseColourScheme globalScheme;
    private final Map<String, BaseColourScheme> spaceSchemes = new HashMap<>();

    public ColourSchemeManager(EventPublisher eventPublisher, SettingsManager settingsManager) {
        this.eventPublisher = eventPublisher;
        this.settingsManager = settingsManager;
        for (int i = 0; i < DEFAULT_COLOURS.length; i++) {
            defaultScheme.set(ColourScheme.ORDERED_KEYS.get(i), DEFAULT_COLOURS[i]);
        }
    }

    /** The colours the site shows. */
    public ColourScheme getGlobalColourScheme() {
        if (globalScheme != null && "custom".equals(getColourSchemeSetting(null))) {
            return merge(globalScheme, defaultScheme);
        }
        return new BaseColourScheme(defaultScheme);
    }

    /** The colours the space shows. */
    public ColourScheme getSpaceColourScheme(String spaceKey) {
        BaseColourScheme spaceScheme = spaceSchemes.get(spaceKey);
        if (spaceScheme != null && "custom".equals(settingsManager.getSpaceSettings(spaceKey).getColourSchemesSettings().getColourSchemeType())) {
            return merge(spaceScheme, getGlobalColourScheme());
        }
        return getGlobalColourScheme();
    }

    /** The site's own scheme, or a new one with the default colours when none was saved. */
    public BaseColourScheme getGlobalColourSchemeIsolated() {
        return globalScheme != null ? globalScheme : new BaseColourScheme(defaultScheme);
    }

    /** The space's own scheme, or a new one with the site's colours when none was saved. */
    public BaseColourScheme getSpaceColourSchemeIsolated(String spaceKey) {
        BaseColourScheme spaceScheme = spaceSchemes.get(spaceKey);
        return spaceScheme != null ? spaceScheme : new BaseColourScheme(getGlobalColourScheme());
    }

    public void saveGlobalColourScheme(BaseColourScheme scheme) {
        globalScheme = scheme;
        eventPublisher.publish(new ColourSchemeChangedEvent(this, true, null));
    }

    public void saveSpaceColourScheme(Space space, BaseColourScheme scheme) {
        spaceSchemes.put(space.getKey(), scheme);
        eventPublisher.publish(new ColourSchemeChangedEvent(this, true, space.getKey()));
    }

    /** Which scheme applies to the space (null: to the site). */
    public String getColourSchemeSetting(Space space) {
        if (space == null) {
            return settingsManager.getGlobalSettings().getColourSchemesSettings().getColourSchemeType();
        }
        return settingsManager.getSpaceSettings(space.getKey()).getColourSchemesSettings().getColourSchemeType();
    }

    public void setColourSchemeSetting(Space space, String type) {
        if (space == null) {
            settingsManager.getGlobalSettings().getColourSchemesSettings().setColourSchemeType(type);
        } else {
            SpaceSettings spaceSettings = settingsManager.getSpaceSettings(space.getKey());
            spaceSettings.getColourSchemesSettings().setColourSchemeType(type);
            settingsManager.updateSpaceSettings(spaceSettings);
        }
    }

    private static BaseColourScheme merge(ColourScheme own, ColourScheme fallback) {
        BaseColourScheme merged = new BaseColourScheme(fallback);
        for (String key : ColourScheme.ORDERED_KEYS) {
            if (own.get(key) != null) {
                merged.set(key, own.get(key));
            }
        }
        return merged;
    }
}
