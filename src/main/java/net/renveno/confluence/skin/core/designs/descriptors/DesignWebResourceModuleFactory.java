/*
 * Registers a descriptor factory with the plugin system. The factory turns each
 * "design-web-resource" module element into a DesignWebResourceModuleDescriptor, whose instances
 * are created through the injected HostContainer.
 */
package net.renveno.confluence.skin.core.designs.descriptors;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import net.renveno.confluence.skin.core.designs.DesignWebResourceModuleDescriptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ModuleType(ListableModuleDescriptorFactory.class)
@Component
public class DesignWebResourceModuleFactory extends SingleModuleDescriptorFactory<DesignWebResourceModuleDescriptor> {

    @Autowired
    public DesignWebResourceModuleFactory(@SuppressWarnings("SpringJavaAutowiringInspection") final HostContainer hostContainer) {
        // The element name in the plugin XML must match this string exactly, or such modules are
        // not built by this factory.
        super(hostContainer, "design-web-resource", DesignWebResourceModuleDescriptor.class);
    }

}
