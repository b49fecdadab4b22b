/*
 * Records which design module each space and the global scope use, and applies a design by
 * importing the configuration XML bundled with its module descriptor. Assignments are stored
 * through DesignAssignmentService and mirrored in a cache from space key to design key. Each write
 * removes the affected cache entries so that later lookups re-read the stored assignment. Lookups
 * fall back from the space to the global design to the default design, and that default is saved
 * when it is needed. The manager registers itself with ThemeImportExportManager so its assignments
 * travel with theme exports and imports.
 */
package net.renveno.confluence.skin.core.designs;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.BaseColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.util.LayoutHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.ThemeConfiguration;
import net.renveno.confluence.skin.core.ThemeConfigurationMap;
import net.renveno.confluence.skin.core.macros.sections.SectionConfiguration;
import net.renveno.confluence.skin.core.macros.sections.SectionService;
import net.renveno.confluence.skin.core.themeconfig.ConfluenceSettingsExport;
import net.renveno.confluence.skin.core.themeconfig.ImportExportAware;
import net.renveno.confluence.skin.core.themeconfig.ImportExportConfig;
import net.renveno.confluence.skin.core.themeconfig.ThemeConfigurationUnmerged;
import net.renveno.confluence.skin.core.themeconfig.ThemeImportExportManager;
import net.renveno.confluence.skin.core.util.Utils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("designManager")
public class DefaultDesignManager implements DesignManager, ImportExportAware
{
	/**
	 * Name under which the assignment configuration appears in theme exports and is matched on
	 * import.
	 */
	private final static String CONFIG_KEY = "design-assignments";

	private static final String CACHE_NAME = DefaultDesignManager.class.getName() + ".cache2";

	private final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Maps space key, or the global assignment key, to a design key string; putCache stores only
	 * pairs where both are non-blank.
	 */
	private final Cache cache;

	private final PluginAccessor pluginAccessor;
	private final PluginController pluginController;
	
	private final ColourSchemeManager colourSchemeManager;

	private final PageBuilderService pageBuilderService;

	private final SpaceManager spaceManager;

	private final ThemeImportExportManager themeImportExportManager;

	private final GuThemeHelper guThemeHelper;
	private final ThemeManager themeManager;
	private final SectionService sectionService;

    private final DesignAssignmentService designAssignmentService;

	/*
	 * Registers this manager for import/export and clears the design cache
	 */
	@Autowired
	public DefaultDesignManager(@ComponentImport PluginAccessor pluginAccessor,
			@ComponentImport PageBuilderService pageBuilderService,
			@ComponentImport ColourSchemeManager colourSchemeManager, @ComponentImport SpaceManager spaceManager,
			ThemeImportExportManager themeImportExportManager, GuThemeHelper guThemeHelper,
			@ComponentImport ThemeManager themeManager,
			@ComponentImport PluginController pluginController,
			@ComponentImport CacheManager cacheManager,
			SectionService sectionService,
            DesignAssignmentService designAssignmentService)
	{
		this.pluginAccessor = pluginAccessor;
		this.pageBuilderService = pageBuilderService;
		this.colourSchemeManager = colourSchemeManager;
		this.spaceManager = spaceManager;
		this.themeImportExportManager = themeImportExportManager;
		this.guThemeHelper = guThemeHelper;
		this.themeManager = themeManager;
		this.sectionService = sectionService;
		this.pluginController = pluginController;
        this.designAssignmentService = designAssignmentService;
        // Registering in the constructor puts this manager's assignments into every theme export
        // and import from the start.
        this.themeImportExportManager.addManager(this);
		cache = cacheManager.getCache(CACHE_NAME);
		// The cache is fetched by name from the CacheManager and may hold entries from before this
		// instance, so it is emptied to start fresh.
		cache.removeAll();

	}

    @Override
    public List<DesignModuleDescriptor> getDesigns()
    {
        List<DesignModuleDescriptor> designs = pluginAccessor.getEnabledModuleDescriptorsByClass(DesignModuleDescriptor.class);
        //Reactivate assigned Designs
        for(DesignModuleDescriptor module : designs){
            // An enabled design that has an assignment but reports its module as disabled is
            // re-enabled. A failure is logged only at debug level and does not stop the loop.
            if ( designAssignmentService.hasAssignmentForDesign(module.getCompleteKey()) && !pluginAccessor.isPluginModuleEnabled(module.getCompleteKey())){
                try {
                    pluginController.enablePluginModule(module.getCompleteKey());
                    logger.info("Enable deavtivated design module " + module + " because it is assigned");
                } catch(Exception e){
                    logger.debug("Error enableing assigned design module " + module, e);
                }
            }
        }

        // Sorting uses the natural ordering of DesignModuleDescriptor.
        Collections.sort(designs);
        return designs;
    }

    @Override
    public void setGlobalDesign(String designKey){
        designAssignmentService.createGlobalAssignment(designKey);
        // Passing the global assignment key makes applyDesign import the design's configuration
        // without a space key, so it lands at the global level.
        applyDesign(designKey, GLOBAL_DESIGN_ASSIGNMENT);
    }

    @Override
    public void setSpaceDesign(String designKey, String spaceKey)
    {
		// Save the global design selection of bernina, if no selection exists use bernina as the default
		if (StringUtils.equals(GLOBAL_DESIGN_KEY, designKey) && getDesignDescriptor(GLOBAL_DESIGN_ASSIGNMENT) == null)
		{
			saveGlobalAssignment(DEFAULT_DESIGN_KEY);
		}

        saveSpaceAssignment(spaceKey, designKey);	//Store the selected design for spaceKey
		// Applies the design only after the assignment is saved, so the cache entry is cleared
		// twice and any later lookup sees the new key.
		applyDesign(designKey, spaceKey);

		//Reload the theme to apply changes asap
		try
		{
			// A failed flush is logged at debug level only; the saved and applied design remains
			// in place.
			LayoutHelper.flushThemeComponents(spaceKey);
		}
		catch (Exception e)
		{
			logger.debug(e);
		}
	}
	
	@Override
	public boolean themeIsGlobalActivated(){
		return themeManager.getGlobalTheme() instanceof SkinCore;
	}

	/**
	 * Only acts when no global assignment exists and the site's global theme is this skin. In that
	 * case it saves the default design globally and imports its configuration.
	 */
	private void validateConfig()
	{
        // Set this if there is no design assigned yet
        if (!designAssignmentService.hasGlobalDesignAssignment() && themeIsGlobalActivated())
        {
            saveGlobalAssignment(DEFAULT_DESIGN_KEY);
            logger.debug("Set initial Global Design: net.renveno.confluence.skin.core:bernina because it was not configured.");
            applyDesign(DEFAULT_DESIGN_KEY, GLOBAL_DESIGN_ASSIGNMENT);
		}
	}

	@Override
	public Object getExportConfig()
	{
	    return designAssignmentService.getConfiguration();
	}

	@Override
	public Boolean importConfig(Object configElement)
	{
		if (configElement instanceof Map<?, ?>)
		{
			// The cache is cleared before the map is read, and validateConfig may first give the
			// site a default global design.
			cache.removeAll();
			validateConfig();
			Map<String, String> newConfig = (Map<String, String>) configElement;
			for (Map.Entry<String, String> entry : newConfig.entrySet())
			{
				String spaceKey = entry.getKey();
				// Entries with blank keys are skipped. Imported assignments are only saved, not
				// applied, so their design configurations are not re-imported.
				if(StringUtils.isNotBlank(spaceKey)){
					String designKey = entry.getValue();
                    saveSpaceAssignment(spaceKey, designKey);
				}
			}
			return true;
		}

		return false;
	}

	/*
	 * Apply the design by importing the configuration file from the selected design
	 */
	private void applyDesign(String designKey, String spaceKey)
	{
		// The cache entry is dropped even when the space key is null, and a null key then leaves
		// every other step undone.
		cache.remove(spaceKey);
		if (spaceKey != null)
		{
			logger.info("Apply design " + designKey + " for the space " + spaceKey);
			DesignModuleDescriptor designDescriptor = this.getDesignDescriptorByDesignKey(designKey);
			if (designDescriptor != null)
			{
				InputStream configurationAsStream = designDescriptor.getConfigurationAsStream();
				if (configurationAsStream != null)
				{
					logger.debug("Apply design " + designKey + " for the space " + spaceKey
							+ " with configurationfile");
					ImportExportConfig importConfig = new ImportExportConfig();
					importConfig.setImportAll(Boolean.TRUE);
					// The configuration is imported in full. A space key is set only for a real
					// space, and a global assignment leaves it unset so the import applies
					// site-wide.
					if (!GLOBAL_DESIGN_ASSIGNMENT.equals(spaceKey))
					{
						importConfig.setSpaceKey(spaceKey);
					}
					themeImportExportManager.importConfiguration(configurationAsStream, importConfig);
				}
				else
				{
					logger.debug("Apply design " + designKey + " for the space " + spaceKey
							+ " without configurationfile");
				}
			} else if (!GLOBAL_DESIGN_ASSIGNMENT.equals(spaceKey)) {
				logger.debug("Remove custom ColourSchemes for the space " + spaceKey + " and use the global one");
				Space space = spaceManager.getSpace(spaceKey);

				if (space != null) {
					colourSchemeManager.setColourSchemeSetting(space, "global");

					ThemeConfigurationUnmerged themeConfigurationUnmerged =
							guThemeHelper.getThemeConfigurationManager().getThemeConfigurationUnmerged(spaceKey);
					themeConfigurationUnmerged.getThemeConfiguration().getCssStyles().clear();
					guThemeHelper.getThemeConfigurationManager().saveThemeConfiguration(themeConfigurationUnmerged, spaceKey);

					// If no global design is assigned, this is null. getDesignConfigDefaultElement
					// then catches the failure when it opens the stream and returns null, so no
					// sections are removed.
					DesignModuleDescriptor oldDesignDescriptor = getDesignDescriptor(GLOBAL_DESIGN_ASSIGNMENT);

					Object customSections = getDesignConfigDefaultElement(oldDesignDescriptor, sectionService.getExportConfigKey());
					if(customSections instanceof SectionConfiguration){
						SectionConfiguration sectionConfiguration = (SectionConfiguration)customSections;
						// Space sections are removed only when the global design's configuration
						// holds at least one section.
						if (sectionConfiguration.getSections().size() > 0) {
							sectionService.removeSectionsForSpace(spaceKey);
						}
					}
				}
			}
		}
	}

	@Override
	public String getExportConfigKey()
	{
		return CONFIG_KEY;
	}



	@Override
	public boolean hasIcon(DesignModuleDescriptor descriptor)
	{
		return descriptor.hasIcon();
	}

	@Override
	public boolean hasPreview(DesignModuleDescriptor descriptor)
	{
		return descriptor.hasPreview();
	}

	@Override
	public DesignModuleDescriptor getGlobalDesignDescriptor()
	{
		return getSpaceOrGlobalDesignDescriptor(GLOBAL_DESIGN_ASSIGNMENT);
	}

	@Override
	public DesignModuleDescriptor getSpaceOrGlobalDesignDescriptor(String spaceKey)
	{
		// A null space key is treated as a request for the global design.
		if (spaceKey == null)
		{
			spaceKey = GLOBAL_DESIGN_ASSIGNMENT;
		}
		DesignModuleDescriptor designDescriptor = this.getDesignDescriptor(spaceKey);
		// Falls back from the space assignment to the global assignment. When neither exists, it
		// saves and applies the default design under this key and flushes theme components, so
		// this read can write.
		if (designDescriptor == null)
		{
			designDescriptor = this.getDesignDescriptor(GLOBAL_DESIGN_ASSIGNMENT);
			if (designDescriptor == null)
			{
				logger.debug("Found no GlobalDesign:activated Default for the space : " + spaceKey);
				setSpaceDesign(DEFAULT_DESIGN_KEY, spaceKey);
				designDescriptor = getDesignDescriptorByDesignKey(DEFAULT_DESIGN_KEY);
			}
		}
		return designDescriptor;
	}

	@Override
	public DesignModuleDescriptor getDesignDescriptor(String spaceKey)
	{
	    String designKey = null;

		try
		{
			// getCache already catches its own errors; this outer catch also logs any other
			// failure and falls through to the stored assignment.
			designKey = getCache(spaceKey);
		} catch (Exception ex)
		{
			logger.error(ex.getMessage() + " for space: " + spaceKey);
		}
		// Fall back to the stored assignment if the cache gave no key
		if (designKey == null) {
            DesignAssignment assignment = designAssignmentService.getAssignmentForSpace(spaceKey);
            if (assignment != null) {
                designKey = assignment.getDesignKey();
                // Only non-blank results are cached, so an unassigned space asks the service again
                // on every call.
                putCache(spaceKey, designKey);
            }
        }
		
		// A null or blank design key means no assignment, and the method returns null.
		if (StringUtils.isNotBlank(designKey))
		{
			return getDesignDescriptorByDesignKey(designKey);
		}

		return null;
	}

	@Override
	public DesignModuleDescriptor getDesignDescriptorByDesignKey(String designKey)
	{
		if (StringUtils.isNotBlank(designKey))
		{
			try
			{
				// Returns the enabled plugin module for this complete key. A failure, such as a
				// module that is not a design descriptor, is logged and null is returned.
				return (DesignModuleDescriptor) pluginAccessor.getEnabledPluginModule(designKey);
			} catch (Exception e)
			{
				logger.error(e.getMessage());
			}
		}
		return null;
	}

	@Override
	public void requireDesignResources(String spaceKey)
	{
		logger.debug("Search resources for the space " + spaceKey);
		// Goes through the space, global and default fallback, so this call can save the default
		// design for a space that has no assignment.
		DesignModuleDescriptor designDescriptor = this.getSpaceOrGlobalDesignDescriptor(spaceKey);
		if (designDescriptor != null)
		{
			// Two web-resource contexts are required, one for the design's skin key and one for
			// the design's complete key, so both skin-wide and design-specific resources load on
			// the page.
			pageBuilderService.assembler().resources().requireContext(designDescriptor.getSkin().getKey());
			pageBuilderService.assembler().resources().requireContext(designDescriptor.getCompleteKey());

			logger.debug("Add design webresource contexts: " + designDescriptor.getCompleteKey());
		}
	}

	/*
	 * Import configuration for each space
	 */
	@Override
	public Boolean importConfigForSpace(Object configElement, String spaceKey)
	{
		// The spaceKey argument is not used. Each map entry is saved as its own space assignment,
		// blank keys included, and none is applied.
		if (configElement instanceof Map<?, ?>)
		{
			cache.removeAll();
			Map<String, String> newConfig = (Map<String, String>) configElement;
			for (Map.Entry<String, String> entry : newConfig.entrySet())
			{
				saveSpaceAssignment(entry.getKey(), entry.getValue());
			}
			return true;
		}
		return false;
	}

	/**
	 * Parses the design's configuration XML and looks at the root's children named configKey. For
	 * each one it deserializes the first element child with XStream and returns the first result
	 * that succeeds. A stream or parse failure, including a null design, returns null.
	 */
	private Object getDesignConfigDefaultElement(DesignModuleDescriptor design, String configKey)
	{
		XMLOutputter serializer = new XMLOutputter();

		SAXBuilder builder = new SAXBuilder();
		// With DOCTYPE declarations disallowed and entities left unexpanded, a configuration file
		// that contains a DOCTYPE fails to parse, and the method returns null.
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder.setExpandEntities(false);
		Document document;
		try (InputStream configurationStream = design.getConfigurationAsStream())
		{
			document = builder.build(configurationStream);
		} catch (Exception e1)
		{
			return null;
		}
		final Element root = document.getRootElement();
		List children = root.getChildren(configKey);
		Iterator iterator = children.iterator();
		while (iterator.hasNext())
		{
			Object next = iterator.next();
			if (next instanceof Element)
			{
				Element firstChild = getFirstChild((Element) next);
				if (firstChild != null)
				{
					String outputString = serializer.outputString(firstChild);
					try
					{
						// If deserialization fails, it is logged at debug level and the next child
						// with that name is tried.
						return Utils.getXStream().fromXML(outputString);
					} catch (Exception e)
					{
						logger.debug(e);
					}
				}
			}
		}
		return null;
	}

	@Override
	public BaseColourScheme getDefaultBaseColourScheme(DesignModuleDescriptor design) 
	{
		try {
			// Reads the design's "confluenceSettings" block and returns only the colour scheme
			// stored under the global definition key, or null if that block is missing or of
			// another type.
			Object configDefault = getDesignConfigDefaultElement(design, "confluenceSettings");
			if (!(configDefault instanceof ConfluenceSettingsExport)) {
				return null;
			}
	
			ConfluenceSettingsExport settings = (ConfluenceSettingsExport) configDefault;
	
			return settings.getColourschemes().get(ThemeImportExportManager.GLOBAL_DEFINITION);
		} catch (Exception e) {
			logger.debug(e);
			return null;
		}
	}

	@Override
	public ThemeConfigurationMap getDefaultThemeConfiguration(DesignModuleDescriptor design) {
		try {
			// Reads the design's "theme-configurations" block and returns null unless it holds a
			// map under the global configuration key.
			Object configDefault = getDesignConfigDefaultElement(design, "theme-configurations");
	
			if (!(configDefault instanceof ThemeConfiguration)) {
				return null;
			}
	
			ThemeConfiguration themeConfiguration = (ThemeConfiguration) configDefault;
			if (!themeConfiguration.getThemeConfigurationMaps().containsKey(ThemeConfiguration.GLOBAL_CONFIG_KEY)) {
				return null;
			}
			return themeConfiguration.getThemeConfigurationMaps().get(ThemeConfiguration.GLOBAL_CONFIG_KEY);
		} catch (Exception e) {
			logger.debug(e);
			return null;
		}
	}

	private Element getFirstChild(Element elem)
	{
		// Returns the first Element child, or null when elem is null or has no element children.
		Element firstChild = null;
		if (elem != null)
		{
			List childList = elem.getChildren();
			Iterator iterator = childList.iterator();
			while (iterator.hasNext())
			{
				Object node = iterator.next();
				if (node instanceof Element)
				{
					firstChild = (Element) node;
					break;
				}
			}
		}
		return firstChild;
	}

	private void saveSpaceAssignment(String spaceKey, String designKey){
        designAssignmentService.createSpaceAssignment(spaceKey, designKey);
        // Only this space's entry is removed, because other spaces do not depend on it.
        removeCache(spaceKey);
    }

    private void saveGlobalAssignment(String designKey){
        designAssignmentService.createGlobalAssignment(designKey);
        // Every cached space may have fallen back to the global design, so the whole cache is
        // cleared.
        cache.removeAll();
    }

	private void removeCache(String spaceKey)
	{
		cache.remove(spaceKey);
	}

	private void putCache(String spaceKey, String designKey){
		// Blank keys or values are never cached, so a lookup with an empty design key is repeated
		// against the service.
		if(StringUtils.isNotBlank(spaceKey) && StringUtils.isNotBlank(designKey)){
			cache.put(spaceKey, designKey);
		}
	}


	private String getCache(String spaceKey)
	{
		try{
			// A blank space key returns null without touching the cache. Cache errors are logged,
			// and null is returned so the caller reads the stored assignment.
			if(StringUtils.isNotBlank(spaceKey)){
				return (String) cache.get(spaceKey);
			}
		} catch(Exception ex) {
			logger.error(ex.getMessage() + " cache issue for space " + spaceKey);
		}
		return null;
	}
}
