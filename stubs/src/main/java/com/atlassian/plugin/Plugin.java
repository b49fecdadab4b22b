// Stand-in for the wiki server's API.
package com.atlassian.plugin;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** An installed plug-in: its key, information (version), class loader and modules. */
public class Plugin {

    private final String key;
    private final PluginInformation pluginInformation;
    private final ClassLoader classLoader;
    /**
     * Plug-ins here are always enabled, as nothing clears this flag, whereas the library's
     * plug-ins can be disabled.
     */
    private boolean enabled = true;
    private final Map<String, AbstractModuleDescriptor<?>> modules = new LinkedHashMap<String, AbstractModuleDescriptor<?>>();

    /**
     * The name argument is dropped in this stub, unlike the library's Plugin, which reports it
     * through getName.
     */
    public Plugin(String key, String name, String version, ClassLoader classLoader) {
        this.key = key;
        this.pluginInformation = new PluginInformation(version);
        this.classLoader = classLoader;
    }

    public String getKey() {
        return key;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** A file of the plug-in, by class-path path; null when there is none. */
    public InputStream getResourceAsStream(String path) {
        return classLoader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
    }

    @SuppressWarnings("unchecked")
    public <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, true, classLoader);
    }

    public void addModuleDescriptor(AbstractModuleDescriptor<?> descriptor) {
        modules.put(descriptor.getKey(), descriptor);
    }

    public Collection<AbstractModuleDescriptor<?>> getModuleDescriptors() {
        return modules.values();
    }

    public AbstractModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        return modules.get(moduleKey);
    }
}
