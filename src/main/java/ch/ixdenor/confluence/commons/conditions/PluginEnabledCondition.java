/*
 * Shows a web item only while the plugin named by the "plugin-key" module parameter is enabled. It
 * asks the plugin accessor afresh on every shouldDisplay call and ignores the context map.
 */
package ch.ixdenor.confluence.commons.conditions;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class PluginEnabledCondition implements Condition {
    private String requiredPlugin;
    @ComponentImport
    private PluginAccessor pluginAccessor;

    @Autowired
    PluginEnabledCondition(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public void init(Map<String, String> params) throws PluginParseException {
        requiredPlugin = params.get("plugin-key");
        // A missing parameter makes init throw NullPointerException, so misconfiguration shows at
        // load time rather than at display time.
        Preconditions.checkNotNull(requiredPlugin);
    }

    public boolean shouldDisplay(Map<String, Object> stringObjectMap) {
        return pluginAccessor.isPluginEnabled(requiredPlugin);
    }
}
