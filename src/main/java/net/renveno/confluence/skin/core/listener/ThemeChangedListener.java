/*
 * Turns theme change events into design settings on DesignManager, reading the current global
 * theme from ThemeManager. A global change (no space key) to RenvenoCore400 sets the global
 * design. A space change sets that space's design to either the global design key or the default
 * design key. Any other change leaves designs untouched. The listener registers in its constructor
 * and unregisters in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.themes.events.ThemeChangedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/**
 * Keeps the design manager in step with theme changes that involve RenvenoCore400.
 */
public class ThemeChangedListener implements DisposableBean {

    private Logger logger = Logger.getLogger(this.getClass());
    private final EventPublisher eventPublisher;
    private DesignManager designManager;
    private ThemeManager themeManager;

    public ThemeChangedListener(EventPublisher eventPublisher, DesignManager designManager, ThemeManager themeManager) {
        this.eventPublisher = eventPublisher;
        this.designManager = designManager;
        this.themeManager = themeManager;
        eventPublisher.register(this);
    }

    @EventListener
    public void onThemeChanged(ThemeChangedEvent themeChangedEvent) {
        // A null space key marks a global theme change. Switching the global theme to anything
        // other than RenvenoCore400 falls through both branches and does nothing.
        if (themeChangedEvent.getSpaceKey() == null && "net.renveno.confluence.skin.core:RenvenoCore400".equals(themeChangedEvent.getNewThemeKey())) {
            logger.debug("The new global Theme is ET");
            // set global design according to global design settings
            DesignModuleDescriptor designDescriptor = designManager.getDesignDescriptor(DesignManager.GLOBAL_DESIGN_ASSIGNMENT);
            // Prefers the design assigned under the global assignment key and falls back to the
            // default design key when none is assigned.
            if (designDescriptor != null) {
                designManager.setGlobalDesign(designDescriptor.getCompleteKey());
            } else {
                designManager.setGlobalDesign(DesignManager.DEFAULT_DESIGN_KEY);
            }
        } else if (themeChangedEvent.getSpaceKey() != null) {
            // A space that picks RenvenoCore400 or clears its theme while RenvenoCore400 is the
            // global theme follows the global design.
            if("net.renveno.confluence.skin.core:RenvenoCore400".equals(themeManager.getGlobalThemeKey()) && ("net.renveno.confluence.skin.core:RenvenoCore400".equals(themeChangedEvent.getNewThemeKey()) || StringUtils.isEmpty(themeChangedEvent.getNewThemeKey()))) {
                // Example: the global theme is RenvenoCore400 and space DOC clears its theme to an
                // empty key, so DOC is set to the global design key.
                designManager.setSpaceDesign(DesignManager.GLOBAL_DESIGN_KEY, themeChangedEvent.getSpaceKey());
            } else if ("net.renveno.confluence.skin.core:RenvenoCore400".equals(themeChangedEvent.getNewThemeKey())) {
                // Reached when a space picks RenvenoCore400 while the global theme is another one;
                // that space gets the default design. A space that clears its theme under a
                // different global theme matches neither branch and keeps its design.
                designManager.setSpaceDesign(DesignManager.DEFAULT_DESIGN_KEY, themeChangedEvent.getSpaceKey());
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
