// Stand-in for the wiki server's API.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

/** Supplies module descriptors for custom module types (element names of a plug-in descriptor). */
public interface ListableModuleDescriptorFactory {

    boolean hasModuleDescriptor(String type);

    /** A new, not yet initialised descriptor for that module type, or null. */
    AbstractModuleDescriptor<?> getModuleDescriptor(String type);
}
