package net.renveno.confluence.skin.core.designs;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web-resource module bound to one or more designs. Each referenced design
 * key is registered as a context of this web-resource.
 */
public class DesignWebResourceModuleDescriptor extends VersionWebResourceModuleDescriptor {

	private static final String DESIGNKEY = "design";

	private static final Logger log = LoggerFactory.getLogger(DesignWebResourceModuleDescriptor.class);

	private Set<String> designContexts;
	private final List<String> designKeys = new ArrayList<String>();

	public DesignWebResourceModuleDescriptor(HostContainer hostContainer) {
		super(hostContainer);
	}

	@Override
	public void init(final Plugin plugin, final Element element) throws PluginParseException {

		super.init(plugin, element);

		// Has only one design?
		final Attribute attribute = element.attribute(DESIGNKEY);
		// A single design attribute and nested design elements can be combined, and both feed the
		// same list.
		if (attribute != null && StringUtils.isNotBlank(attribute.getText())) {
			this.designKeys.add(attribute.getText());
		}

		// Has multiple designs?
		List<Element> designs = element.elements(DESIGNKEY);
		for (int i=0; i<designs.size(); i++) {
			String designKey = designs.get(i).getText();
			// Blank keys and keys already added, including the attribute's key, are skipped.
			if (StringUtils.isNotBlank(designKey) && !this.designKeys.contains(designKey)) {
				this.designKeys.add(designKey);
			}
		}

		// If we have designs, then register the context which will be activated when that design will be used
		if (this.designKeys.isEmpty()) {
			throw new PluginParseException("Can't activate design-web-resource "  + getCompleteKey() + " because no referenced designs");
		}
		else {
			this.designContexts = new HashSet<String>();

			for (int i=0; i<this.designKeys.size(); i++) {

				log.debug("Register design-web-resource " + getKey() + " for design  " + this.designKeys.get(i));
				// Each design key becomes a context of this web-resource, so requiring that
				// design's context loads it.
				this.designContexts.add(this.designKeys.get(i));

			}
		}

	}

	public Set<String> getContexts() {
		// Null until init has completed.
		return designContexts;
	}

	/**
	 * Returns a list of all design-keys which are referenced by this
	 * web-resource
	 */
	public List<String> getDesginKeys() {
		return this.designKeys;
	}
}
