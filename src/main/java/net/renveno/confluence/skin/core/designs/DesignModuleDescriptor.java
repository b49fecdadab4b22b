/*
 * Reads a design module element from the plugin descriptor XML and keeps what it declares: a skin
 * chosen by the "skin" attribute, an optional configuration resource that is checked when the
 * plugin loads, and background-image resources listed under "background-images". init must run
 * first, as the plugin system does when it loads the module, because it fills the fields read by
 * getSkin, getConfigurationAsStream, getBackgroundImages and getResourceLocation.
 * getResourceLocation widens the normal resource lookup so that background images resolve like the
 * module's own resources. Descriptors sort by display name.
 */
package net.renveno.confluence.skin.core.designs;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.atlassian.plugin.elements.ResourceLocation;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.renveno.confluence.skin.core.designs.skin.Skin;
import net.renveno.confluence.skin.core.designs.skin.SkinFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DesignModuleDescriptor extends AbstractModuleDescriptor<Design> implements Comparable<DesignModuleDescriptor> {

	/**
	 * Download resource names that hasIcon and hasPreview look for.
	 */
	public static final String DESIGN_ICON = "themeicon.gif";
	public static final String DESIGN_PREVIEW = "themepreview.gif";

	private static final String ATTRIBUTE_SKIN = "skin";
	private static final String ATTRIBUTE_CONFIGURATION = "configuration";

	private static final String BACKGROUND_IMAGES_CONFIGURATION = "background-images";

	private final DarkFeaturesManager darkFeaturesManager;

	private Logger logger = Logger.getLogger(getClass());

	private Element element;
	/**
	 * Path of the configuration resource inside the plugin, or null when the element names none;
	 * set only after init has confirmed the resource exists.
	 */
	private String configurationFile = null;
	private Skin skin;

	/**
	 * Filled by init from each resource child of background-images; getResourceLocation falls back
	 * to these.
	 */
	private List<ResourceDescriptor> backgroundImages = new ArrayList<ResourceDescriptor>();

	@Autowired
	public DesignModuleDescriptor(@ComponentImport ModuleFactory moduleFactory, 
			@ComponentImport DarkFeaturesManager darkFeaturesManager) {
		super(moduleFactory);
		this.darkFeaturesManager = darkFeaturesManager;
	}
	
	@Override
	public void init(final Plugin plugin, final Element element) throws PluginParseException {

		super.init(plugin, element);
		this.element = element;

		// Stays null when the attribute is missing or blank, and SkinFactory is still called, so
		// the skin is whatever the factory gives for no name.
		String skin = null;

		logger.debug("Register enterprise design " + getCompleteKey());
		// Register skin associated with that design
		final Attribute attributeSkin = this.element.attribute(ATTRIBUTE_SKIN);
		if (attributeSkin != null && StringUtils.isNotBlank(attributeSkin.getText())) {
			skin = attributeSkin.getText();
			logger.debug("Enterprise design " + getCompleteKey() + " is based on the skin: " + skin);
		}
		this.skin = SkinFactory.getSkin(skin, this.darkFeaturesManager);

		// Register configuration
		final Attribute attributeConfig = this.element.attribute(ATTRIBUTE_CONFIGURATION);
		if (attributeConfig != null && StringUtils.isNotBlank(attributeConfig.getText())) {

			final String path = attributeConfig.getText();
			// The stream is opened only to prove the resource exists, so a wrong path fails plugin
			// loading at once; it is closed straight away and opened again on demand by
			// getConfigurationAsStream.
			final InputStream configurationStream = getPlugin().getResourceAsStream(path);
			if (configurationStream == null) {
				throw new PluginParseException("Could not find design configuration " + path);
			}
			IOUtils.closeQuietly(configurationStream);
			this.configurationFile = path;
			logger.debug("Load configuration for the Enterprise design: " + path);

		}

		// Register background images
		final Element backgroundImages = this.element.element(BACKGROUND_IMAGES_CONFIGURATION);
		if (backgroundImages != null) {

			final List<Element> resources = backgroundImages.elements("resource");
			for (final Element resourceElement : resources) {
				this.backgroundImages.add(new ResourceDescriptor(resourceElement));
			}

		}

	}

	@Override
	public ResourceLocation getResourceLocation(final String type, final String name) {

		// first get the core internal resources
		ResourceLocation resourceLocation = super.getResourceLocation(type, name);
		if (resourceLocation != null) {
			return resourceLocation;
		}

		// Is the requested location a background image?
		final Iterator<ResourceDescriptor> i = this.backgroundImages.iterator();
		// The first matching background image wins; if none matches, the null from the lookup
		// above is returned.
		while (i.hasNext()) {
			final ResourceDescriptor backgroundImage = i.next();
			if (backgroundImage.doesTypeAndNameMatch(type, name)) {
				resourceLocation = backgroundImage.getResourceLocationForName(name);
				break;
			}
		}
		
		return resourceLocation;
	}

	@Override
	public Design getModule() {
		// Asks the module factory for a module instance each time it is called.
		return moduleFactory.createModule(moduleClassName, this);
	}

	public InputStream getConfigurationAsStream() {	

		if (this.configurationFile != null) {
			// Each call opens a new stream, which the caller has to close.
			return getPlugin().getResourceAsStream(this.configurationFile);
		}

		return null;		
	}

	public Skin getSkin() {	
		return this.skin;
	}

	public List<ResourceDescriptor> getBackgroundImages() {
		// Returns the live list, so changes a caller makes show up in later resource lookups.
		return this.backgroundImages;
	}

	public String getBodyClass() {
		return "";
	}

	/**
	 * Has a design-icon resource?
	 */
	public boolean hasIcon() {
		return (getResourceDescriptor("download", DESIGN_ICON) != null);
	}
	
	/**
	 * Has a design-preview resource?
	 */
	public boolean hasPreview() {		
		return (getResourceDescriptor("download", DESIGN_PREVIEW) != null);
	}

	@Override
	public int compareTo(DesignModuleDescriptor o) {
		// Sorts alphabetically by name, using the case-sensitive String.compareTo.
		return this.getName().compareTo(o.getName());
	}

}
