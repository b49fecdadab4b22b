/*
 * Looks up the enabled Team Calendars plug-in by its key through the plug-in accessor and compares
 * its version with 4.0.0.
 */
package net.renveno.confluence.skin.core.manager;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.renveno.confluence.skin.core.models.VersionNumber;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether a Team Calendars plug-in the theme can work with is installed.
 */
@Component
public class CalendarManager {

    public static final String TEAM_CALENDARS_KEY = "com.atlassian.confluence.extra.team-calendars";

    public static final VersionNumber MINIMAL_VERSION = new VersionNumber("4.0.0");

    private final PluginAccessor pluginAccessor;

    @Autowired
    public CalendarManager(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * A blank version gives false before any parsing. That happens for a missing or disabled
     * plug-in, or one reporting no version. Otherwise the version is checked with isMinimum
     * against MINIMAL_VERSION.
     */
    public boolean isComatibleTeamCalenderInstalled() {
        String version = getTeamCalendardsVersion();
        return StringUtils.isNotBlank(version) && new VersionNumber(version).isMinimum(MINIMAL_VERSION);
    }

    /**
     * The version of the enabled Team Calendars plug-in, blank when it is not there.
     */
    public String getTeamCalendardsVersion() {
        Plugin plugin = pluginAccessor.getEnabledPlugin(TEAM_CALENDARS_KEY);
        // getEnabledPlugin does not return disabled plug-ins, and defaultString turns a null
        // version into an empty string.
        return plugin == null ? "" : StringUtils.defaultString(plugin.getPluginInformation().getVersion());
    }
}
