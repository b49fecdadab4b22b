// Stand-in for the wiki server's API.
package com.atlassian.confluence.languages;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.Locale;

public class LocaleManager {
    private final UserAccessor userAccessor;
    private final SettingsManager settingsManager;

    public LocaleManager(UserAccessor userAccessor, SettingsManager settingsManager) {
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
    }

    /** The user's own locale, else the site's default (also for anonymous users). */
    public Locale getLocale(User user) {
        ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(user);
        if (preferences != null && preferences.getLocale() != null) {
            return preferences.getLocale();
        }
        String[] parts = settingsManager.getGlobalSettings().getGlobalDefaultLocale().split("_", 3);
        return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }
}
