// Stand-in for the wiki server's API.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * A module of a plug-in, read from its element in the descriptor: attributes key, name and class,
 * a description child and resource children. Modules start enabled.
 */
public abstract class AbstractModuleDescriptor<T> {

    protected final ModuleFactory moduleFactory;
    protected String moduleClassName;
    private Plugin plugin;
    private String key;
    private String name;
    private final List<ResourceDescriptor> resourceDescriptors = new ArrayList<ResourceDescriptor>();
    private boolean enabled = true;

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        if (key == null || key.trim().isEmpty()) {
            throw new PluginParseException("A <" + element.getName() + "> module of " + plugin.getKey() + " has no key");
        }
        this.name = element.attributeValue("name");
        // Only the key, name and class attributes and the resource children are read in this stub;
        // the library's descriptor also keeps the description and the param children.
        this.moduleClassName = element.attributeValue("class");
        for (Object resource : element.elements("resource")) {
            resourceDescriptors.add(new ResourceDescriptor((Element) resource));
        }
    }

    public abstract T getModule();

    public String getKey() {
        return key;
    }

    public String getCompleteKey() {
        return plugin.getKey() + ":" + key;
    }

    public String getName() {
        return name;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<ResourceDescriptor> getResourceDescriptors() {
        return resourceDescriptors;
    }

    public ResourceDescriptor getResourceDescriptor(String type, String name) {
        for (ResourceDescriptor resource : getResourceDescriptors()) {
            if (resource.getType().equals(type) && resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }

    public ResourceLocation getResourceLocation(String type, String name) {
        for (ResourceDescriptor resource : getResourceDescriptors()) {
            if (resource.doesTypeAndNameMatch(type, name)) {
                return resource.getResourceLocationForName(name);
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enabled() {
        enabled = true;
    }

    public void disabled() {
        enabled = false;
    }
}
