// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import com.atlassian.confluence.setup.settings.SettingsManager;

import java.net.URI;

/** The path the site is served under, read from its base URL ("" at a server's root). */
public class ContextPathHolder {
    private final SettingsManager settingsManager;

    public ContextPathHolder(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public String getContextPath() {
        String path = URI.create(settingsManager.getGlobalSettings().getBaseUrl()).getPath();
        return path == null || path.equals("/") ? "" : path.replaceAll("/+$", "");
    }
}
