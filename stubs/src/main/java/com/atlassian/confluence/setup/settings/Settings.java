// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

import java.util.TimeZone;

/** The site's global settings. */
public class Settings {
    private String baseUrl = "http://localhost:8090";
    private String defaultTimezoneId = TimeZone.getDefault().getID();
    private String globalDefaultLocale = "en_GB";
    private final CustomHtmlSettings customHtmlSettings = new CustomHtmlSettings();
    private final ColourSchemesSettings colourSchemesSettings = new ColourSchemesSettings("custom");

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDefaultTimezoneId() {
        return defaultTimezoneId;
    }

    /** For example "en_GB". */
    public String getGlobalDefaultLocale() {
        return globalDefaultLocale;
    }

    public CustomHtmlSettings getCustomHtmlSettings() {
        return customHtmlSettings;
    }

    /** Which colour scheme the site uses: "custom" (its own) or "theme". */
    public ColourSchemesSettings getColourSchemesSettings() {
        return colourSchemesSettings;
    }
}
