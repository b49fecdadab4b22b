package net.renveno.confluence.skin.core.themeconfig;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.renveno.confluence.skin.core.ThemeConfiguration;
import net.renveno.confluence.skin.core.ThemeConfigurationMap;
import net.renveno.confluence.skin.core.designs.skin.config.SkinAdvancedSettings;
import net.renveno.confluence.skin.core.util.RequestThemeCacheThreadLocal;
import net.renveno.confluence.skin.core.util.Timer;
import net.renveno.confluence.skin.core.util.Utils;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the storage and caching of the global and space theme configurations.
 * Contains the cached version of the themeConfiguration. The persistent configuration is stored via a Bandana.
 *
 */
@Component
public class ThemeConfigurationManager implements ImportExportAware {

    /**
     * Key under which this manager's configuration appears in an import/export document.
     */
    public static final String CONFIG_KEY = "theme-configurations";

    /**
     * The name of the cache used for storing the configurations.
     */
    private static final String CACHE_NAME = ThemeConfigurationManager.class.getName() + ".cache";

    /**
     * The key used for storing the configuration in the cache.
     */
    private static final String CACHED_CONFIG_KEY = "config";

    /**
     * The key used for storing the configuration for use with BandanaManager.
     */
    private static final String PLUGIN_ID_KEY = "net.renveno.confluence.skin.core.themeconfig.ThemeConfigGlobalAction";

    /**
     * The logger instance.
     */
    private final Logger logger = Logger.getLogger(ThemeConfigurationManager.class);

    /**
     * The BandanaContext instance to use with the BandanaManager
     */
    private final ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext(PLUGIN_ID_KEY);
    /**
     * The BandanaManager instance.
     */
    private final BandanaManager bandanaManager;
    /**
     * Cache instance to store the theme configuration
     */
    private final Cache cache;

    // Broadcast information after saving config
    private EventManager eventManager;

    @Autowired
    public ThemeConfigurationManager(
            @ComponentImport BandanaManager bandanaManager,
            @ComponentImport CacheManager cacheManager,
            @ComponentImport EventManager eventManager
    ) {
        this.bandanaManager = bandanaManager;
        this.cache = cacheManager.getCache(CACHE_NAME);
        this.eventManager = eventManager;
    }

    /**
     * The unmerged global configuration
     *
     * @return a Global ThemeConfigurationMap
     */
    public ThemeConfigurationUnmerged getGlobalThemeConfiguration() {
        // "gu_global_config_key" is the map key of the global configuration. A null space key maps
        // to it throughout this class.
        return getThemeConfigurationUnmerged(ThemeConfiguration.GLOBAL_CONFIG_KEY);
    }

    /**
     * The global and space specific ThemeConfigurationMap
     *
     * @param spaceKey the space
     * @return a merged ThemeConfigurationMap
     */
    public ThemeConfigurationMap getThemeConfiguration(String spaceKey) {
        // A null space key resolves to the global configuration, so both share the request-cache
        // entry "theme.configgu_global_config_key".
        if (spaceKey == null) {
            spaceKey = ThemeConfiguration.GLOBAL_CONFIG_KEY;
        }
        Timer timer = new Timer(ThemeConfigurationManager.class, "Space "+spaceKey);
        ThemeConfigurationMap themeConfigurationMerged = null;
        Map requestCache = RequestThemeCacheThreadLocal.getRequestCache();

        // A hit in the per-request cache skips merging and default-filling for the rest of the
        // request.
        Object requsetConfig = requestCache.get(RequestThemeCacheThreadLocal.THEME_CONFIG + spaceKey);
        if (requsetConfig instanceof ThemeConfigurationMap) {
            themeConfigurationMerged = (ThemeConfigurationMap) requsetConfig;
        }

        if (themeConfigurationMerged == null) {

            Map<String, ThemeConfigurationMap> config = getConfig();
            ThemeConfigurationMap themeConfigurationSaved = config.get(spaceKey);
            // A space without a saved entry gets the global map object itself, not a copy, so the
            // defaults added below land in that map. Without a saved global entry the global map is
            // a new one with the defaults.
            if (themeConfigurationSaved == null) {
                //Returns the global Config
                themeConfigurationMerged = getGlobalThemeConfiguration().getThemeConfiguration();
            } else {
                // Merging works per section. A non-empty space section replaces the global one as
                // a whole; entries are never mixed between the two.
                themeConfigurationMerged = new ThemeConfigurationMap();
                // Empty space settings fall back to a copy of the global ones
                if (themeConfigurationSaved.getTrueFalseConfig().isEmpty()) {
                    // The copy keeps defaults added to the merged result from reaching the global
                    // map. Values are Booleans, so a shallow clone is enough.
                    HashMap<String, Boolean> clonedConfig = (HashMap) getGlobalThemeConfiguration().getThemeConfiguration().getTrueFalseConfig().clone();
                    themeConfigurationMerged.setTrueFalseConfig(clonedConfig);
                } else {
                    themeConfigurationMerged.setTrueFalseConfig(themeConfigurationSaved.getTrueFalseConfig());
                }
                if (themeConfigurationSaved.getCssStyles().isEmpty()) {
                    themeConfigurationMerged.setCssStyles((HashMap) getGlobalThemeConfiguration().getThemeConfiguration().getCssStyles().clone());
                } else {
                    themeConfigurationMerged.setCssStyles(themeConfigurationSaved.getCssStyles());
                }
            }
            validateGlobalThemeConfigurationMap(themeConfigurationMerged);
            requestCache.put(RequestThemeCacheThreadLocal.THEME_CONFIG + spaceKey, themeConfigurationMerged);
        }
        timer.log("get Config");
        return themeConfigurationMerged;
    }

    /**
     * The global or space specific ThemeConfigurationMap
     *
     * @param spaceKey the space
     * @return an unmerged ThemeConfigurationMap
     */
    public ThemeConfigurationUnmerged getThemeConfigurationUnmerged(String spaceKey) {
        // Returns only what is stored for this key. An unknown key gives an empty map, and only
        // the global key gets defaults filled in.
        ThemeConfigurationMap themeConfigurationMap = getConfig().get(spaceKey);

        if (themeConfigurationMap == null) {
            themeConfigurationMap = new ThemeConfigurationMap();
        }

        if (ThemeConfiguration.GLOBAL_CONFIG_KEY.equals(spaceKey)) {
            validateGlobalThemeConfigurationMap(themeConfigurationMap);
        }

        return new ThemeConfigurationUnmerged(themeConfigurationMap);
    }

    /**
     * Checks if themeConfigurationMap contains valid configurations. If not, add defaults.
     *
     * @param themeConfigurationMap ThemeConfigurationMap to validate
     */
    private void validateGlobalThemeConfigurationMap(ThemeConfigurationMap themeConfigurationMap) {
        // The Config may only have the saved values so add defaults if not present.
        for (String key : SkinAdvancedSettings.ALL) {
            // Only missing keys are added, so a stored FALSE is kept. Example: stored {a=false}
            // with ALL = {a, b} gives {a=false, b=true}.
            if (!themeConfigurationMap.getTrueFalseConfig().containsKey(key)) {
                themeConfigurationMap.setTrueFalse(key, Boolean.TRUE);
            }
        }
    }

    /**
     * Returns the configuration maps (also including the Space configurations)
     *
     * @return the ThemeConfigurationMaps by key
     */

    private Map<String, ThemeConfigurationMap> getConfig() {
        ThemeConfiguration themeConfiguration = getThemeConfiguration();
        return themeConfiguration.getThemeConfigurationMaps();
    }

    /**
     * Returns the configuration (also including the Space configurations)
     * @return ThemeConfiguration
     */
    private ThemeConfiguration getThemeConfiguration() {
        // Lookup order is the per-request object, then the shared cache, then Bandana.
        Timer timer = new Timer(ThemeConfigurationManager.class, "");
        ThemeConfiguration themeConfiguration = null;
        Map requestCache = RequestThemeCacheThreadLocal.getRequestCache();

        Object requsetConfig = requestCache.get(RequestThemeCacheThreadLocal.THEME_CONFIG);
        if (requsetConfig instanceof ThemeConfiguration) {
            themeConfiguration = (ThemeConfiguration) requsetConfig;
        }

        if (themeConfiguration == null) {
            try {
                //Fetching from cache.
                String configAsXML = (String) cache.get(CACHED_CONFIG_KEY);
                if (configAsXML != null) {
                    // The cache holds XML rather than the object, so each request deserializes its
                    // own instance. Edits to it reach the cache only through saveConfig.
                    themeConfiguration = (ThemeConfiguration) Utils.getXStream().fromXML(configAsXML);
                }
            } catch (Exception e) {
                // An unreadable cached value is only logged at debug level, and the lookup falls
                // through to Bandana.
                logger.debug("Error while loading and casting DashboardConfiguration ", e);
            }
        }
        if (themeConfiguration == null) {
			/**
			 * The object is from bandana only if the cache did not contain the config.
			 * A type of either String or ThemeConfiguration is allowed.
			 */
            try {
                // saveConfig always writes the XML string form. The object form is still read when
                // found.
                Serializable serializable = (Serializable) bandanaManager.getValue(confluenceBandanaContext, PLUGIN_ID_KEY);
                if (serializable instanceof ThemeConfiguration) {
                    themeConfiguration = (ThemeConfiguration) serializable;
                } else if (serializable instanceof String) {
                    themeConfiguration = (ThemeConfiguration) Utils.getXStream().fromXML((String) serializable);
                }
            } catch (Exception e) {
                //no valid serialized value found
            }
            // An empty configuration is cached too when Bandana has nothing readable.
            if (themeConfiguration == null) {
                themeConfiguration = new ThemeConfiguration();

            }
            //Save So we never need to check again
            cache.put(CACHED_CONFIG_KEY, (Utils.getXStream().toXML(themeConfiguration)));
        }
        // Every getConfig call in this request returns this same mutable instance.
        // saveThemeConfiguration modifies it in place before saving.
        requestCache.put(RequestThemeCacheThreadLocal.THEME_CONFIG, themeConfiguration);
        timer.log("Config loaded");
        return themeConfiguration;
    }

    /**
     * Save the configurations in the cache and a persistent storage using Bandana.
     *
     * @param config the configuration how the theme should be handled on certain pages
     */
    private void saveConfig(ThemeConfiguration config, String spaceKey) {
        // A null config writes nothing and publishes no event. Otherwise the cache and Bandana get
        // the same XML, and the event follows both writes.
        if (config != null) {
            String xmlConfig = Utils.getXStream().toXML(config);
            cache.put(CACHED_CONFIG_KEY, xmlConfig);
            bandanaManager.setValue(
                    confluenceBandanaContext,
                    PLUGIN_ID_KEY,
                    xmlConfig);
            eventManager.publishEvent(new ColourSchemeChangedEvent(this, true, spaceKey));
        }
    }

    /**
     * Saving unmerged ThemeConfigurations
     *
     * @param themeConfigurationUnmerged Unmerged Space or Global ThemeConfigurationMap
     * @param spaceKey                  the spaceKey. Null means global theme config
     */
    public void saveThemeConfiguration(ThemeConfigurationUnmerged themeConfigurationUnmerged, String spaceKey) {
        ThemeConfiguration themeConfiguration = getThemeConfiguration();

        String configKey = ThemeConfiguration.GLOBAL_CONFIG_KEY;
        if (spaceKey != null) {
            configKey = spaceKey;
        }

        ThemeConfigurationMap themeConfigurationMap = themeConfigurationUnmerged.getThemeConfiguration();

        // The global entry (a null or the global spaceKey) is always stored, even if empty. Otherwise
        // an entry with both sections empty is removed, so lookups fall back to the global config.
        if (!ThemeConfiguration.GLOBAL_CONFIG_KEY.equals(configKey) && themeConfigurationMap.getTrueFalseConfig().isEmpty() && themeConfigurationMap.getCssStyles().isEmpty()) {
            themeConfiguration.getThemeConfigurationMaps().remove(configKey);
        } else {
            themeConfiguration.getThemeConfigurationMaps().put(configKey, themeConfigurationMap);
        }

        // configKey, not the raw spaceKey, goes into the change event, so a null spaceKey is
        // published as the global key.
        saveConfig(themeConfiguration, configKey);
    }

    @Override
    public String getExportConfigKey() {
        return CONFIG_KEY;
    }

    @Override
    public Object getExportConfig() {
        return getThemeConfiguration();
    }

    @Override
    public Boolean importConfig(Object configElement) {
        // Only a ThemeConfiguration is accepted. Anything else returns false and changes nothing.
        if (configElement instanceof ThemeConfiguration) {
            ThemeConfiguration tmpConfig = (ThemeConfiguration) configElement;

            Set<Map.Entry<String, ThemeConfigurationMap>> entrySet = tmpConfig.getThemeConfigurationMaps().entrySet();
            // Each entry is saved on its own, so every entry writes to Bandana and publishes an
            // event. Stored keys absent from the import are left as they are.
            for (Map.Entry<String, ThemeConfigurationMap> entry : entrySet) {
                String configKey = entry.getKey();
                ThemeConfigurationMap themeConfigurationMap = entry.getValue();
                //Keep the current checkbox config instead of the imported one
                themeConfigurationMap.setTrueFalseConfig(getThemeConfigurationUnmerged(configKey).getThemeConfiguration().getTrueFalseConfig());
                // An imported space entry with no CSS styles and no stored checkbox settings is
                // removed by this save.
                this.saveThemeConfiguration(new ThemeConfigurationUnmerged(themeConfigurationMap), configKey);
            }
            return true;
        }
        return false;
    }

    @Override
    public Boolean importConfigForSpace(Object configElement, String spaceKey) {
        // Every imported map is saved under the same spaceKey, so with several entries the last
        // one wins. The result is true whatever configElement is.
        if (configElement instanceof ThemeConfiguration) {
            ThemeConfiguration tmpConfig = (ThemeConfiguration) configElement;
            Iterator<ThemeConfigurationMap> iterator = tmpConfig.getThemeConfigurationMaps().values().iterator();
            while (iterator.hasNext()) {
                ThemeConfigurationMap themeConfigurationMap = iterator.next();
                //Keep the current checkbox config instead of the imported one
                themeConfigurationMap.setTrueFalseConfig(getThemeConfigurationUnmerged(spaceKey).getThemeConfiguration().getTrueFalseConfig());
                this.saveThemeConfiguration(new ThemeConfigurationUnmerged(themeConfigurationMap), spaceKey);
            }
        }
        return true;
    }

}
