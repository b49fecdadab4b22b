// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

/** Which colour scheme applies: "global", "custom" or "theme". */
public class ColourSchemesSettings {
    private String colourSchemeType;

    public ColourSchemesSettings(String colourSchemeType) {
        this.colourSchemeType = colourSchemeType;
    }

    public String getColourSchemeType() {
        return colourSchemeType;
    }

    public void setColourSchemeType(String colourSchemeType) {
        this.colourSchemeType = colourSchemeType;
    }
}
