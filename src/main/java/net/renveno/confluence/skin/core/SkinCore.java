package net.renveno.confluence.skin.core;

import com.atlassian.confluence.themes.Theme;

/**
 * The theme module class. Its package also anchors the theme's class path resources.
 */
public class SkinCore implements Theme {

    public static final String MODULE_KEY = "RenvenoCore400";

    @Override
    public String getModuleKey() {
        return MODULE_KEY;
    }
}
