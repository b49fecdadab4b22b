// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

public class SpaceSettings {
    private final String spaceKey;
    private final ColourSchemesSettings colourSchemesSettings;

    public SpaceSettings(String spaceKey) {
        this(spaceKey, "global");
    }

    private SpaceSettings(String spaceKey, String colourSchemeType) {
        this.spaceKey = spaceKey;
        this.colourSchemesSettings = new ColourSchemesSettings(colourSchemeType);
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    /** Which colour scheme the space uses; "global" by default. */
    public ColourSchemesSettings getColourSchemesSettings() {
        return colourSchemesSettings;
    }

    SpaceSettings copy() {
        return new SpaceSettings(spaceKey, colourSchemesSettings.getColourSchemeType());
    }
}
