/*
 * Serializable holder of named theme settings, mapping a key to a `ThemeConfigurationMap` and
 * creating the global entry on construction.
 */
package net.renveno.confluence.skin.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ThemeConfiguration implements Serializable {
	public static final String GLOBAL_CONFIG_KEY = "gu_global_config_key";
	private HashMap<String, ThemeConfigurationMap> themeConfigurationMaps = new HashMap<>();

    public ThemeConfiguration() {
        // A new instance starts with an empty global entry; replacing the whole map through the
        // setter drops it unless the new map also contains `GLOBAL_CONFIG_KEY`.
        if (!themeConfigurationMaps.containsKey(GLOBAL_CONFIG_KEY)) {
            ThemeConfigurationMap themeConfigurationMap= new ThemeConfigurationMap();
            themeConfigurationMaps.put(GLOBAL_CONFIG_KEY, themeConfigurationMap);
        }
    }

    public Map<String, ThemeConfigurationMap> getThemeConfigurationMaps() {

        return themeConfigurationMaps;
    }

    public void setThemeConfigurationMaps(HashMap<String, ThemeConfigurationMap> themeConfigurationMaps) {
        this.themeConfigurationMaps = themeConfigurationMaps;
    }

}
