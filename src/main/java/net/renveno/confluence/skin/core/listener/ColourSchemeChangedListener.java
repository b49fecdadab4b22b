package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.setup.settings.SpaceSettings;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * Resets the colour scheme type of a space when its colour scheme changes while RenvenoCore400 is
 * the theme in effect.
 */
public class ColourSchemeChangedListener implements DisposableBean {

    private Logger logger = Logger.getLogger(this.getClass());
    private final EventPublisher eventPublisher;
    private DesignManager designManager;
    private ThemeManager themeManager;
    private final SettingsManager settingsManager;

    public ColourSchemeChangedListener(EventPublisher eventPublisher, DesignManager designManager, ThemeManager themeManager, SettingsManager settingsManager) {
        this.eventPublisher = eventPublisher;
        this.designManager = designManager;
        this.themeManager = themeManager;
        this.settingsManager = settingsManager;
        eventPublisher.register(this);
    }

    @EventListener
    public void changed(ColourSchemeChangedEvent event) {
        // Acts only when RenvenoCore400 applies: either the space has it set, or the space has no
        // theme of its own and RenvenoCore400 is the global theme.
        if (
                (StringUtils.isNotBlank(event.getSpaceKey()) && "net.renveno.confluence.skin.core:RenvenoCore400".equals(themeManager.getSpaceThemeKey(event.getSpaceKey()))) ||
                        (StringUtils.isEmpty(themeManager.getSpaceThemeKey(event.getSpaceKey())) && "net.renveno.confluence.skin.core:RenvenoCore400".equals(themeManager.getGlobalThemeKey()))
        ) {
            logger.debug("ColourSchemeChanged event for enterprise theme event " + event.getSpaceKey());
            DesignModuleDescriptor designDescriptor = designManager.getDesignDescriptor(event.getSpaceKey());
            SpaceSettings spaceSettings = settingsManager.getSpaceSettings(event.getSpaceKey());
            // Defaults the space to a custom colour scheme; this is overridden below when no
            // design is selected.
            spaceSettings.getColourSchemesSettings().setColourSchemeType("custom");

            // With no design for the space and RenvenoCore400 as the global theme, the space
            // follows the global colour scheme instead.
            if (designDescriptor == null && "net.renveno.confluence.skin.core:RenvenoCore400".equals(themeManager.getGlobalThemeKey())) {
               logger.debug("No selected designKey => use global ColorSceme because there is a global enterprise theme");
               spaceSettings.getColourSchemesSettings().setColourSchemeType("global");
            }
            // Writes the settings back once, after the type has been decided.
            settingsManager.updateSpaceSettings(spaceSettings);
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
