// Stand-in for the wiki server's API.
package com.atlassian.confluence.user;

import com.atlassian.confluence.setup.settings.SettingsManager;

import java.util.Locale;
import java.util.TimeZone;

/** A user's own settings; unset values fall back to the site's defaults. */
public class ConfluenceUserPreferences {
    private final SettingsManager settingsManager;
    private TimeZone timeZone;
    private Locale locale;

    public ConfluenceUserPreferences(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public TimeZone getTimeZone() {
        if (timeZone != null) {
            return timeZone;
        }
        return TimeZone.getTimeZone(settingsManager.getGlobalSettings().getDefaultTimezoneId());
    }

    /** The user's own locale, or null when the user has chosen none. */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
