// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager {
    private Settings globalSettings = new Settings();
    private final Map<String, SpaceSettings> spaceSettings = new HashMap<>();
    private final GlobalDescription globalDescription = new GlobalDescription();

    public Settings getGlobalSettings() {
        return globalSettings;
    }

    /** A copy of the space's settings (defaults for a space not configured yet). */
    public SpaceSettings getSpaceSettings(String spaceKey) {
        SpaceSettings settings = spaceSettings.get(spaceKey);
        return settings == null ? new SpaceSettings(spaceKey) : settings.copy();
    }

    public void updateSpaceSettings(SpaceSettings settings) {
        spaceSettings.put(settings.getSpaceKey(), settings.copy());
    }

    public GlobalDescription getGlobalDescription() {
        return globalDescription;
    }
}
