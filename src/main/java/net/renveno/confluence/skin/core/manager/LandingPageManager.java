/*
 * Stores one LandingPageViewConfiguration object under the plug-in key. Each change reads the
 * whole object, changes it and writes it back. Reads never store anything.
 */
package net.renveno.confluence.skin.core.manager;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.renveno.confluence.skin.core.config.LandingPageViewConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the ids of the pages shown with the landing page view in Bandana.
 */
@Component
public class LandingPageManager {

    /**
     * The plug-in key serves as both the Bandana context and the value key.
     */
    private final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext(LandingPageViewConfiguration.PLUGIN_ID_KEY);

    private final BandanaManager bandanaManager;

    @Autowired
    public LandingPageManager(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public boolean hasLandingPageView(AbstractPage page) {
        return page != null && getConfig().hasLandingPageView(page.getId());
    }

    /**
     * Synchronized so that two calls on this component cannot interleave their read-modify-write
     * and drop one page id.
     */
    public synchronized void addLandingPageView(long pageId) {
        LandingPageViewConfiguration config = getConfig();
        config.addLandingPageView(pageId);
        saveConfig(config);
    }

    public synchronized void removeLandingPageView(long pageId) {
        LandingPageViewConfiguration config = getConfig();
        // Writing only when the id is present avoids storing a configuration when nothing changed.
        if (config.hasLandingPageView(pageId)) {
            config.removeLandingPageView(pageId);
            saveConfig(config);
        }
    }

    private LandingPageViewConfiguration getConfig() {
        Object value = bandanaManager.getValue(bandanaContext, LandingPageViewConfiguration.PLUGIN_ID_KEY);
        // If nothing is stored under the key, or the stored value is of another type, a new empty
        // configuration is used. A later save replaces the stored value with it.
        return value instanceof LandingPageViewConfiguration ? (LandingPageViewConfiguration) value : new LandingPageViewConfiguration();
    }

    private void saveConfig(LandingPageViewConfiguration config) {
        bandanaManager.setValue(bandanaContext, LandingPageViewConfiguration.PLUGIN_ID_KEY, config);
    }
}
