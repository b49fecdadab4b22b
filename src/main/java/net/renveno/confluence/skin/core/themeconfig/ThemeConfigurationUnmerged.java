package net.renveno.confluence.skin.core.themeconfig;

import net.renveno.confluence.skin.core.ThemeConfigurationMap;

/**
 * An unmerged ThemeConfigurationMap holding only the entries saved for one key (global or space)
 *
 */
public class ThemeConfigurationUnmerged {

    private ThemeConfigurationMap themeConfigurationMap;

    /**
     * Keeps the given map without copying, so changes through getThemeConfiguration() reach the
     * caller's map.
     */
    public ThemeConfigurationUnmerged(ThemeConfigurationMap themeConfigurationMap) {
        this.themeConfigurationMap = themeConfigurationMap;
    }

    public ThemeConfigurationMap getThemeConfiguration() {
        return themeConfigurationMap;
    }
}
