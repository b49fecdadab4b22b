// Stand-in for the wiki server's API.
package com.atlassian.plugin.module;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;

/** Creates a module's object from its class name, with the module's plug-in class loader. */
public class ModuleFactory {

    private final HostContainer hostContainer;

    public ModuleFactory(HostContainer hostContainer) {
        this.hostContainer = hostContainer;
    }

    public <T> T createModule(String className, AbstractModuleDescriptor<T> descriptor) {
        try {
            Class<T> type = descriptor.getPlugin().loadClass(className, getClass());
            return hostContainer.create(type);
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("No class " + className + " for module " + descriptor.getCompleteKey(), e);
        }
    }
}
