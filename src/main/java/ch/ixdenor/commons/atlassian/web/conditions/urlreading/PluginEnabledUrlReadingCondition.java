/*
 * Shows a web resource only while the plugin named by the plugin-key parameter is enabled,
 * deciding from a URL query parameter. init stores the key, throwing NullPointerException through
 * Preconditions if it is missing, and names the parameter after the last six hex characters of the
 * key's MD5. addToUrl writes the live enabled state under that name, and
 * shouldDisplay(QueryParams) reads it back.
 */
package ch.ixdenor.commons.atlassian.web.conditions.urlreading;

import ch.ixdenor.commons.atlassian.HexMd5Utils;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Enables web panels and web resources (js/css) only if a specific plugin is enabled
 * e.g. display the web panel as soon as JIRA Screenshot Plugin is enabled:
 * <pre>
 * <param name="plugin-key">com.atlassian.jira.screenshot.plugin</param>
 * <param name="condition-class">ch.ixdenor.commons.atlassian.web.conditions.urlreading.PluginEnabledUrlReadingCondition</param>
 * </pre>
 *
 *
 */
public class PluginEnabledUrlReadingCondition implements UrlReadingCondition {
    private final PluginAccessor pluginAccessor;
    private String requiredPlugin;
    private String hash;

    @Autowired
    public PluginEnabledUrlReadingCondition(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        requiredPlugin = params.get("plugin-key");
        Preconditions.checkNotNull(requiredPlugin);
        // Hashing gives each key a short, fixed-length parameter name instead of putting the full
        // key in the URL. Keys whose hashes end in the same six characters share one parameter.
        this.hash = HexMd5Utils.digest(requiredPlugin, 6);
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        urlBuilder.addToQueryString(hash, Boolean.toString(shouldDisplay()));
    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        // Boolean.parseBoolean gives false for a missing parameter, so a URL built without this
        // condition hides the resource.
        return Boolean.parseBoolean(params.get(hash));
    }

    /**
     * Server-side check, used only when building the URL.
     */
    public boolean shouldDisplay() {
        return pluginAccessor.isPluginEnabled(requiredPlugin);
    }
}
