package ch.ixdenor.commons.atlassian.web.conditions;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Displays a web item only if the plugin given by the plugin-key parameter is enabled.
 * E.g. if you want the web panel only to appear when the com.atlassian.jira.screenshot.plugin is enabled
 * add the condition:
 * <pre>
 * <param name="plugin-key">com.atlassian.jira.screenshot.plugin</param>
 * <param name="condition-class">ch.ixdenor.commons.atlassian.web.conditions.PluginEnabledCondition</param>
 * </pre>
 *
 *
 */
public class PluginEnabledCondition implements Condition {
    private String requiredPlugin;

    @ComponentImport
    private PluginAccessor pluginAccessor;

    @Autowired
    PluginEnabledCondition(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        requiredPlugin = params.get("plugin-key");
        // A missing plugin-key fails init with NullPointerException rather than
        // PluginParseException; an empty key passes this check.
        Preconditions.checkNotNull(requiredPlugin);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> stringObjectMap) {
        // Asked on every call, so enabling or disabling the plugin takes effect without a new
        // init.
        return pluginAccessor.isPluginEnabled(requiredPlugin);
    }
}
