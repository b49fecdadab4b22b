// Stand-in for the wiki server's API.
package com.atlassian.plugin;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The installed plug-ins and their modules; the server adds the plug-ins it loads. */
public class PluginAccessor {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<String, Plugin>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    public Plugin getPlugin(String key) {
        // A null key gives null in this stub, where the library's plug-in manager rejects it with
        // an exception.
        return key == null ? null : plugins.get(key);
    }

    public Plugin getEnabledPlugin(String key) {
        Plugin plugin = getPlugin(key);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    public boolean isPluginEnabled(String key) {
        return getEnabledPlugin(key) != null;
    }

    /** The module of a complete key ("plugin.key:module-key"), or null. */
    public AbstractModuleDescriptor<?> getPluginModule(String completeKey) {
        // A key without a colon gives null here; the library parses it as a module complete key
        // and throws on one that is invalid.
        int colon = completeKey == null ? -1 : completeKey.indexOf(':');
        Plugin plugin = colon < 0 ? null : getPlugin(completeKey.substring(0, colon));
        return plugin == null ? null : plugin.getModuleDescriptor(completeKey.substring(colon + 1));
    }

    public AbstractModuleDescriptor<?> getEnabledPluginModule(String completeKey) {
        return isPluginModuleEnabled(completeKey) ? getPluginModule(completeKey) : null;
    }

    public boolean isPluginModuleEnabled(String completeKey) {
        AbstractModuleDescriptor<?> module = getPluginModule(completeKey);
        return module != null && module.isEnabled() && module.getPlugin().isEnabled();
    }

    /** The enabled modules of enabled plug-ins that are instances of the class. */
    public <D> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> result = new ArrayList<D>();
        for (Plugin plugin : plugins.values()) {
            if (plugin.isEnabled()) {
                for (AbstractModuleDescriptor<?> module : plugin.getModuleDescriptors()) {
                    if (module.isEnabled() && descriptorClass.isInstance(module)) {
                        result.add(descriptorClass.cast(module));
                    }
                }
            }
        }
        return result;
    }
}
