// Stand-in for the wiki server's API.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;

/** Supplies descriptors of one class for one module type, created through the HostContainer. */
public class SingleModuleDescriptorFactory<T extends AbstractModuleDescriptor<?>> implements ListableModuleDescriptorFactory {

    private final HostContainer hostContainer;
    private final String type;
    private final Class<T> descriptorClass;

    public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> descriptorClass) {
        this.hostContainer = hostContainer;
        this.type = type;
        this.descriptorClass = descriptorClass;
    }

    public boolean hasModuleDescriptor(String type) {
        return this.type.equals(type);
    }

    public T getModuleDescriptor(String type) {
        return hasModuleDescriptor(type) ? hostContainer.create(descriptorClass) : null;
    }
}
