// Stand-in for the wiki server's API.
package com.atlassian.plugin;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

/** Enables and disables modules of the installed plug-ins. */
public class PluginController {

    private final PluginAccessor pluginAccessor;

    public PluginController(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public void enablePluginModule(String completeKey) {
        AbstractModuleDescriptor<?> module = pluginAccessor.getPluginModule(completeKey);
        if (module == null) {
            throw new IllegalArgumentException("No module " + completeKey);
        }
        module.enabled();
    }
}
