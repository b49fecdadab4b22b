/*
 * Spring component that publishes events through the parent publisher and adds the theme version
 * to each event's properties. The parent fills in its own properties first, and the version is
 * added after them.
 */
package net.renveno.confluence.skin.core.event;

import ch.ixdenor.confluence.commons.event.IxdenorEventPublisher;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Properties;

import net.renveno.confluence.skin.core.ThemeGitInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThemeEventPublisher extends IxdenorEventPublisher {

    /**
     * Created directly instead of injected, so each publisher has its own instance.
     */
    private ThemeGitInfo themeGitInfo = new ThemeGitInfo();

    @Autowired
    public ThemeEventPublisher(@ComponentImport EventPublisher eventPublisher) {
        super(eventPublisher);
    }

    @Override
    public void enhanceProperties(Properties eventProperties) {
        // The parent runs first, so "versionTheme" is set afterwards and replaces any value the
        // parent put under that name.
        super.enhanceProperties(eventProperties);
        eventProperties.setProperty("versionTheme", themeGitInfo.getVersion());
    }

}
