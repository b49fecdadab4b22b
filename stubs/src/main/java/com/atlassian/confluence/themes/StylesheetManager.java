// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

import java.util.HashMap;
import java.util.Map;

/** Custom CSS of the site and of each space. */
public class StylesheetManager {
    private String globalStylesheet;
    private final Map<String, String> spaceStylesheets = new HashMap<>();

    public String getGlobalStylesheet() {
        return globalStylesheet;
    }

    public void addGlobalStylesheet(String css) {
        globalStylesheet = css;
    }

    /** The space's CSS; with inherit, the site's CSS when the space has none. */
    public String getSpaceStylesheet(String spaceKey, boolean inherit) {
        String css = spaceStylesheets.get(spaceKey);
        return css == null && inherit ? globalStylesheet : css;
    }

    public void addSpaceStylesheet(String spaceKey, String css) {
        spaceStylesheets.put(spaceKey, css);
    }
}
