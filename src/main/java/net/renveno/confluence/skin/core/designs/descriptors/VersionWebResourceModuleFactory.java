/*
 * Registers a descriptor factory for "version-web-resource" module elements. Each one becomes a
 * VersionWebResourceModuleDescriptor, which serves its resources only on matching Confluence
 * versions.
 */
package net.renveno.confluence.skin.core.designs.descriptors;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import net.renveno.confluence.skin.core.designs.VersionWebResourceModuleDescriptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ModuleType(ListableModuleDescriptorFactory.class)
@Component
public class VersionWebResourceModuleFactory extends SingleModuleDescriptorFactory<VersionWebResourceModuleDescriptor> {

    @Autowired
    public VersionWebResourceModuleFactory(@SuppressWarnings("SpringJavaAutowiringInspection") final HostContainer hostContainer) {
        // The HostContainer passed here is what the factory uses to create each descriptor
        // instance; the type string must match the XML element name.
        super(hostContainer, "version-web-resource", VersionWebResourceModuleDescriptor.class);
    }

}
