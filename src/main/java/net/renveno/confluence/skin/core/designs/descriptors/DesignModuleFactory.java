/*
 * Registers a descriptor factory with the plugin system. The factory turns each "design" module
 * element in a plugin descriptor into a DesignModuleDescriptor, built through the injected
 * HostContainer.
 */
package net.renveno.confluence.skin.core.designs.descriptors;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ModuleType(ListableModuleDescriptorFactory.class)
@Component
public class DesignModuleFactory extends SingleModuleDescriptorFactory<DesignModuleDescriptor> {

    @Autowired
    public DesignModuleFactory(@SuppressWarnings("SpringJavaAutowiringInspection") final HostContainer hostContainer) {
        // This type string must equal the element name used in the plugin XML for the factory to
        // pick the module up.
        super(hostContainer, "design", DesignModuleDescriptor.class);
    }

}
