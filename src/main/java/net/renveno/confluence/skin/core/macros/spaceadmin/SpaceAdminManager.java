package net.renveno.confluence.skin.core.macros.spaceadmin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.google.common.base.Joiner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.themeconfig.ImportExportAware;
import net.renveno.confluence.skin.core.util.Utils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Persistance of the space admin configuration
 * 
 */
@Component
public class SpaceAdminManager implements ImportExportAware {

	public static final String PLUGIN_ID_KEY = "net.renveno.confluence.skin.core.macros.spaceadmin.SpaceAdmin";

	private static final String CACHE_NAME = SpaceAdminManager.class.getName() + ".cache";

	private final Logger logger = Logger.getLogger(getClass());

	private final BandanaManager bandanaManager;
	private final ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext(PLUGIN_ID_KEY);
	private final UserAccessor userAccessor;
	private final Cache cache;

	@Autowired
	public SpaceAdminManager(
			@ComponentImport BandanaManager bandanaManager,
			@ComponentImport CacheManager cacheManager,
			@ComponentImport UserAccessor userAccessor) {

		this.bandanaManager = bandanaManager;
		this.userAccessor = userAccessor;
		this.cache = cacheManager.getCache(CACHE_NAME);
	}

	/**
	 * Get the space manager configuration
	 */
	public SpaceAdminConfiguration getConfig() {
		SpaceAdminConfiguration config = null;
		try {
			// saveConfig stores an XML string, but an object value is also accepted. A missing value
			// is replaced by a fresh empty configuration, which is saved at once. An unreadable one
			// gives an empty configuration that is not saved, so what was stored stays.
			Serializable serializable = (Serializable) bandanaManager.getValue(confluenceBandanaContext, PLUGIN_ID_KEY);
			if (serializable instanceof SpaceAdminConfiguration) {
				config = (SpaceAdminConfiguration)serializable;
			} else if (serializable instanceof String) {
				config = (SpaceAdminConfiguration)Utils.getXStream().fromXML((String)serializable);
			}
		} catch (final Exception e) {
			logger.warn("Error reading Space Manager Config", e);
			return new SpaceAdminConfiguration();
		}

		// create new one in case nothing exists in the config
		if (config == null) {
			config = new SpaceAdminConfiguration();
			saveConfig(config);
		}

		return config;
	}

	/**
	 * removes space manager accounts from a space
	 * 
	 * @param spaceKey
	 */
	public void removeSpaceManagerUserNames(String spaceKey) {
		SpaceAdminConfiguration config = getConfig();
		config.getSpaceAdmins().remove(spaceKey);
		saveConfig(config);

		// remove the cache entry
		cache.remove(spaceKey);
	}

	/**
	 * Add space manager accounts to a space
	 * 
	 * @param spaceKey
	 * @param userNames
	 */
	public void setSpaceManagerUserNames(String spaceKey, String userNames) {
		SpaceAdminConfiguration config = getConfig();
		config.getSpaceAdmins().put(spaceKey, userNames);
		saveConfig(config);

		// the next read fills the cache with the active users only
		cache.remove(spaceKey);
	}

	/**
	 * get the space manager accounts of a space
	 * 
	 * @param spaceKey
	 */
	public List<String> getSpaceManagerUsernames(String spaceKey) {
		List<String> managers = new ArrayList<String>();
		// Cache values are comma-joined names of active users, such as "alice,bob". A space with
		// none caches "", so a later hit returns a list holding one empty string.
		String userNames = (String)cache.get(spaceKey);
		if(userNames == null) {
			userNames = getConfig().getSpaceAdmins().get(spaceKey);
			if(StringUtils.isNotBlank(userNames)) {
				for (String username : userNames.split(",")) {

					// trim the spaces to be save
					username = username.trim();
					User user = userAccessor.getUser(username);
					if(user != null) {
						if(!userAccessor.isDeactivated(user)) {
							managers.add(username);
						}
					}
				}
			}

			// write result into cache
			cache.put(spaceKey, Joiner.on(",").join(managers));
		} else {
			// Arrays.asList gives a fixed-size list, so callers must not add or remove entries.
			managers = Arrays.asList(userNames.split(","));
		}
		
		return managers;
	}

	/**
	 * Saves the Config inside Bandana
	 * 
	 * @param config
	 */
	public void saveConfig(SpaceAdminConfiguration config) {
		// Stored as XML, which is why getConfig also reads String values.
		final String configXml = Utils.getXStream().toXML(config);
		bandanaManager.setValue(confluenceBandanaContext, PLUGIN_ID_KEY, configXml);
	}

	@Override
	public String getExportConfigKey() {
	    return "gu-spaceadmins";
	}

	@Override
	public Object getExportConfig() {
		return getConfig();
	}

	@Override
	public Boolean importConfig(Object configElement) {
		if (configElement instanceof SpaceAdminConfiguration) {
			// A full import clears every cached space before the stored config is replaced.
			cache.removeAll();
			this.saveConfig((SpaceAdminConfiguration) configElement);
			return true;
		}
		return false;
	}

	@Override
	public Boolean importConfigForSpace(Object configElement, String spaceKey) {
		if (configElement instanceof SpaceAdminConfiguration) {
			SpaceAdminConfiguration importedConfig = (SpaceAdminConfiguration)configElement;
			// The target spaceKey gets the imported config's only user list, or, from a config of
			// several spaces, the list of the target space itself.
			Iterator<Map.Entry<String, String>> iterator = importedConfig.getSpaceAdmins().entrySet().iterator();
			SpaceAdminConfiguration config = getConfig();
			while(iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				if (importedConfig.getSpaceAdmins().size() == 1 || spaceKey.equals(entry.getKey())) {
					config.getSpaceAdmins().put(spaceKey, entry.getValue());
					cache.remove(spaceKey);
				}
			}
			saveConfig(config);
			return true;
		}
	    // Input of any other type falls through to importConfig, which then returns false.
	    return importConfig(configElement);
	}

	public void removeCache() {
		cache.removeAll();
	}

}
