// Stand-in for the wiki server's API.
package com.atlassian.plugin;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An installed plug-in: its key, name, information (version), class loader, modules and plug-in resources. */
public class Plugin {

    private final String key;
    private final String name;
    private final PluginInformation pluginInformation;
    private final ClassLoader classLoader;
    private boolean enabled = true;
    private final Map<String, AbstractModuleDescriptor<?>> modules = new LinkedHashMap<String, AbstractModuleDescriptor<?>>();
    private final List<ResourceDescriptor> resources = new ArrayList<ResourceDescriptor>();

    public Plugin(String key, String name, String version, ClassLoader classLoader) {
        this.key = key;
        this.name = name;
        this.pluginInformation = new PluginInformation(version);
        this.classLoader = classLoader;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    /** The plug-in's own resources (e.g. its i18n bundle); a live list. */
    public List<ResourceDescriptor> getResourceDescriptors() {
        return resources;
    }
}
