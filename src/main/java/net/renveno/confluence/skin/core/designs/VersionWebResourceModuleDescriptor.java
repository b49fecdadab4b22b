/*
 * Serves a web resource's files only when the running Confluence version fits the range set on the
 * module element. init reads minVersion, maxVersion and invert once and stores the outcome in
 * shouldDisplay. getResourceDescriptors then returns an empty list whenever shouldDisplay is
 * false. Without a minVersion attribute, none of these checks run and the resources are always
 * served.
 */
package net.renveno.confluence.skin.core.designs;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import java.util.Collections;
import java.util.List;

import net.renveno.confluence.skin.core.models.VersionNumber;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This WebResourceModuleDescriptor will only return resources if the current version of Confluence matches the module's configuration
 */
public class VersionWebResourceModuleDescriptor extends WebResourceModuleDescriptor {
    private static final Logger log = LoggerFactory.getLogger(VersionWebResourceModuleDescriptor.class);

    private static final String MIN_VERSION = "minVersion";
    private static final String MAX_VERSION = "maxVersion";
    private static final String INVERT = "invert";

    /**
     * Read once per descriptor instance from the running Confluence.
     */
    private final VersionNumber currentVersion = new VersionNumber(GeneralUtil.getVersionNumber());
    private VersionNumber minVersionNumber = new VersionNumber("5.0");
    private VersionNumber maxVersionNumber = new VersionNumber("7.13");
    private boolean shouldDisplay = true;

    public VersionWebResourceModuleDescriptor(HostContainer hostContainer) {
        super(hostContainer);
    }

    @Override
    public void init(final Plugin plugin, final Element element) throws PluginParseException {
        super.init(plugin, element);

        Attribute minVersionAttribute = element.attribute(MIN_VERSION);
        Attribute maxVersionAttribute = element.attribute(MAX_VERSION);
        if (minVersionAttribute != null) {
            // A minVersion that is present but blank keeps the 5.0 default, so minVersion="" still
            // requires at least 5.0.
            if (StringUtils.isNotBlank(minVersionAttribute.getText())) {
                minVersionNumber = new VersionNumber(minVersionAttribute.getText());
            }
            shouldDisplay = currentVersion.isMinimum(minVersionNumber);

            // maxVersion is consulted only alongside minVersion. For example, minVersion="6.0" and
            // maxVersion="7.0" on 6.5 display only if both isMinimum and isOlderThan hold.
            if (maxVersionAttribute != null && StringUtils.isNotBlank(maxVersionAttribute.getText())) {
                maxVersionNumber = new VersionNumber(maxVersionAttribute.getText());
                shouldDisplay = shouldDisplay && currentVersion.isOlderThan(maxVersionNumber);
            }

            // invert="true" flips the computed result, so resources load only outside the range.
            // It has no effect without minVersion.
            if (element.attribute(INVERT) != null && "true".equals(element.attribute(INVERT).getText())) {
                shouldDisplay = !shouldDisplay;
            }
            if (shouldDisplay) {
                log.info("register version-web-resource: " + getCompleteKey());
            }
        }
    }

    @Override
    public List<ResourceDescriptor> getResourceDescriptors() {
        if (!shouldDisplay) {
            return Collections.emptyList();
        }
        return super.getResourceDescriptors();
    }
}
