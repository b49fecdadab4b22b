/*
 * Stores section content in Active Objects and caches it, either globally or for one space, and
 * serves it with fallbacks. A space read falls back to the global content, and a global read falls
 * back to a bundled default resource. On a database miss, old configuration still held in Bandana
 * is migrated once and the read is retried. Every write goes through addOrUpdateSection. If the
 * new content matches what the key would fall back to, that method deletes the row instead of
 * storing it. It then clears the whole cache, because space entries can hold copies of global
 * content. Export and import use the same map, keyed "space_section" for space rows and by plain
 * section key for global rows.
 */
package net.renveno.confluence.skin.core.macros.sections;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebPanel;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.event.SectionUpdatedEvent;
import net.renveno.confluence.skin.core.event.ThemeEventPublisher;
import net.renveno.confluence.skin.core.macros.sections.dao.SectionEntity;
import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("sectionService")
public class SectionServiceImpl implements SectionService {

	/**
	 * The cache maps a plain section key to global content and a "space_section" key to space
	 * content, including content taken from defaults.
	 */
	private static final String CACHE_NAME = SectionServiceImpl.class.getName() + ".cache";
	/**
	 * The same string serves as the Bandana context and the value key, and a non-null value under
	 * it means migration is still pending.
	 */
	private static final String SECTION_CONFIG_BANDANA_KEY = "net.renveno.confluence.skin.core.macros.sections.SectionMacro";
	
	private final ActiveObjects ao;
	private final Cache cache;
	private final XhtmlContent xhtmlContent;
	private final BandanaManager bandanaManager;
	private final WebInterfaceManager webInterfaceManager;
	private final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext(SECTION_CONFIG_BANDANA_KEY);
	
	private ThemeEventPublisher themeEventPublisher;

	private final Logger logger = Logger.getLogger(getClass());

	@Autowired
	public SectionServiceImpl(@ComponentImport ActiveObjects ao, @ComponentImport CacheManager cacheManager, @ComponentImport XhtmlContent xhtmlContent, @ComponentImport BandanaManager bandanaManager, ThemeEventPublisher themeEventPublisher, @ComponentImport WebInterfaceManager webInterfaceManager) {
		this.ao = ao;
		this.xhtmlContent = xhtmlContent;
		this.bandanaManager = bandanaManager;
		this.themeEventPublisher = themeEventPublisher;
		this.cache = cacheManager.getCache(CACHE_NAME);
		this.webInterfaceManager = webInterfaceManager;

		// Drops anything already held under this cache name, so the first reads after construction
		// come from the database or the defaults.
		this.cache.removeAll();
	}

	@Override
	public String extendSectionWithWebPanel(String sectionKey, Map<String,Object> context) {
		// Panels come from the location "bv.section." plus the key, e.g. "footer" gives
		// "bv.section.footer". Their HTML is joined in the order returned, and having no panels
		// gives "".
		String webPanelKey = "bv.section." + sectionKey;
		List<WebPanel> webPanels = webInterfaceManager.getDisplayableWebPanels(webPanelKey, context);
		StringBuilder output = new StringBuilder();
		for (WebPanel panel : webPanels) {
			output.append(panel.getHtml(context));
		}
		return output.toString();
	}

	@Override
	public String getSectionContent(final String sectionKey) {
		return getSectionContent(sectionKey, Boolean.TRUE);
	}
	
	/**
	 * Reads in this order: cache, then the row with a null space key, then at most one Bandana
	 * migration and retry, then the bundled default. The migrate flag is what limits the migration
	 * to one attempt.
	 */
	private String getSectionContent(final String sectionKey, Boolean migrate) {
		String sectionContent = (String) cache.get(sectionKey);
		if (sectionContent != null) {
			return sectionContent;
		}

		SectionEntity[] sectionEntities = ao.find(SectionEntity.class, Query.select().where("KEY = ? AND SPACE_KEY IS NULL", sectionKey));

		if (sectionEntities.length > 0) {
			sectionContent = sectionEntities[0].getContent();
			cache.put(sectionKey, sectionContent);
			return sectionContent;
		} 
		
		if (migrate && isMigrationFromBandanaToActiveObjectsRequired()) {
			migrateOldSectionConfigurationFromBandanaToActiveObjects();
			// The retry passes FALSE, so if migration still produced no row the read falls through
			// to the default instead of migrating again.
			return getSectionContent(sectionKey, Boolean.FALSE);
		}
		// This is null when no resource exists for the key or reading it failed.
		sectionContent = getDefaultSectionContent(sectionKey);
		cache.put(sectionKey, sectionContent);
		return sectionContent;
	}

	@Override
	public void setSectionContent(String sectionKey, String sectionContent) {
		addOrUpdateSection(sectionKey, null, sectionContent);

	}

	@Override
	public String getSectionContent(String sectionKey, String spaceKey) {
		return getSectionContent(sectionKey, spaceKey, Boolean.TRUE);
	}
	
	/**
	 * Reads in this order: cache under the space key, then the row for this space, then one
	 * migration and retry, then the global lookup with its own default fallback.
	 */
	private String getSectionContent(String sectionKey, String spaceKey, Boolean migrate) {

		String spaceSectionKey = getSpaceSectionKey(sectionKey, spaceKey);

		String sectionContent = (String) cache.get(spaceSectionKey);
		if (sectionContent != null) {
			return sectionContent;
		}

		SectionEntity[] sectionEntities = ao.find(SectionEntity.class, "KEY = ? AND SPACE_KEY = ?", sectionKey, spaceKey);
		
		if (sectionEntities.length > 0) {
			sectionContent = sectionEntities[0].getContent();
			cache.put(spaceSectionKey, sectionContent);
			return sectionContent;
		}
		
		if (migrate && isMigrationFromBandanaToActiveObjectsRequired()) {
			migrateOldSectionConfigurationFromBandanaToActiveObjects();
			return getSectionContent(sectionKey, spaceKey, Boolean.FALSE);
		}
		
		// The global result is cached under the space key as well, which is why global changes
		// clear the whole cache rather than a single entry.
		sectionContent = getSectionContent(sectionKey);
		cache.put(spaceSectionKey, sectionContent);
		return sectionContent;

	}

	@Override
	public void setSectionContent(String sectionKey, String sectionContent, String spaceKey) {
		addOrUpdateSection(sectionKey, spaceKey, sectionContent);
	}

	@Override
	public boolean isSectionCustomized(String sectionKey) {
		// Because equal-to-default content is deleted on save, a row exists only when the saved
		// content differed from the default at save time.
		return ao.count(SectionEntity.class, "KEY = ? AND SPACE_KEY IS NULL", sectionKey) > 0;
	}

	@Override
	public boolean isSectionCustomized(String sectionKey, String spaceKey) {
		// True only when a row exists for this exact space, and global rows are not counted.
		return ao.count(SectionEntity.class, "KEY = ? AND SPACE_KEY = ?", sectionKey, spaceKey) > 0;
	}

	@Override
	public void resetSectionToDefault(String sectionKey) {
		// Clears everything because space entries may hold cached copies of the global content
		// being removed.
		ao.delete(ao.find(SectionEntity.class, "KEY= ? AND SPACE_KEY IS NULL", sectionKey));
		cache.removeAll();
	}

	@Override
	public void resetSectionToGlobal(String sectionKey, String spaceKey) {
		ao.delete(ao.find(SectionEntity.class, "KEY= ? AND SPACE_KEY = ?", sectionKey, spaceKey));
		// Only this space's entry is dropped, since the global content it now falls back to is
		// unchanged.
		cache.remove(getSpaceSectionKey(sectionKey, spaceKey));
	}

	@Override
	public void removeSectionsForSpace(String spaceKey) {
		ao.delete(ao.find(SectionEntity.class, "SPACE_KEY = ?", spaceKey));
		// Rows for every section in the space go at once, so the affected cache keys are not known
		// individually and the whole cache is cleared.
		cache.removeAll();
	}

	@Override
	public Object getExportConfig() {

		// For example, a global "footer" row exports as "footer" and the same section in space
		// "DOC" exports as "DOC_footer".
		HashMap<String, String> sections = new HashMap<>();
		SectionEntity[] sectionEntities = ao.find(SectionEntity.class);
		for (SectionEntity sectionEntity : sectionEntities) {
			String sectionKey;
			if (sectionEntity.getSpaceKey() == null) {
				sectionKey = sectionEntity.getKey();
			} else {
				sectionKey = getSpaceSectionKey(sectionEntity.getKey(), sectionEntity.getSpaceKey());
			}
			sections.put(sectionKey, sectionEntity.getContent());
		}

		SectionConfiguration sectionConfig = new SectionConfiguration();
		sectionConfig.setSections(sections);

		return sectionConfig;
	}

	@Override
	public Boolean importConfig(Object configElement) {

		// Anything other than a SectionConfiguration is rejected with false and nothing is
		// written.
		if (configElement instanceof SectionConfiguration) {
			SectionConfiguration importSectionConfig = (SectionConfiguration) configElement;
			Iterator<Entry<String, String>> importSections = importSectionConfig.getSections().entrySet().iterator();

			while (importSections.hasNext()) {
				Entry<String, String> sectionEntry = importSections.next();

				// Any key containing an underscore is read as space plus section, so "my_footer"
				// imports as section "footer" in space "my".
				String sectionKey = getSectionKeyFromSpaceSectionKey(sectionEntry.getKey());
				String spaceKey = getSpaceKeyFromSpaceSectionKey(sectionEntry.getKey());
				String sectionContent = sectionEntry.getValue();

				// Content that does not start with "<" and end with ">" is treated as wiki markup
				// and converted to storage format first.
				if (!isXhtml(sectionContent)) {
					sectionContent = convertWikiToStorage(sectionContent);
				}
				// Each entry is saved separately, so entries equal to their fallback remove rows,
				// and the cache is cleared once per entry.
				addOrUpdateSection(sectionKey, spaceKey, sectionContent);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Boolean importConfigForSpace(Object configElement, final String spaceKey) {

		// Only entries without a space prefix are taken, and they are stored under the target
		// space; entries belonging to other spaces are skipped.
		if (configElement instanceof SectionConfiguration) {
			SectionConfiguration importSectionConfig = (SectionConfiguration) configElement;
			Iterator<Entry<String, String>> importSections = importSectionConfig.getSections().entrySet().iterator();

			while (importSections.hasNext()) {
				Entry<String, String> sectionEntry = importSections.next();

				String sectionKey = getSectionKeyFromSpaceSectionKey(sectionEntry.getKey());
				String importedSpaceKey = getSpaceKeyFromSpaceSectionKey(sectionEntry.getKey());

				if (importedSpaceKey == null) {
					String sectionContent = sectionEntry.getValue();
					if (!isXhtml(sectionContent)) {
						sectionContent = convertWikiToStorage(sectionContent);
					}
					addOrUpdateSection(sectionKey, spaceKey, sectionContent);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getExportConfigKey() {
		// This is the name the exported section map is filed under.
		return "gu-sections";
	}

	/**
	 * Splits at the first underscore. "DOC_footer" gives section "footer", and "footer" comes
	 * back unchanged. "DOC_a_b" gives "a_b".
	 */
	public static String getSectionKeyFromSpaceSectionKey(String spaceSectionKey) {
		if (StringUtils.isNotBlank(spaceSectionKey)) {
			String[] keyTokens = spaceSectionKey.split("_", 2);
			if (keyTokens.length >= 2) {
				return keyTokens[1];
			}
		}
		return spaceSectionKey;
	}

	/**
	 * Returns the part before the first underscore: "DOC_footer" gives "DOC", while "footer" and
	 * blank keys give null.
	 */
	public static String getSpaceKeyFromSpaceSectionKey(String spaceSectionKey) {
		if (StringUtils.isNotBlank(spaceSectionKey)) {
			String[] keyTokens = spaceSectionKey.split("_", 2);
			if (keyTokens.length >= 2) {
				return keyTokens[0];
			}
		}
		return null;
	}

	private String getSpaceSectionKey(String sectionKey, String spaceKey) {
		// Space keys hold no underscore, so the first one separates the space from the section.
		// Section "my_footer" in space "DOC" gives "DOC_my_footer".
		return spaceKey != null ? spaceKey + "_" + sectionKey : sectionKey;
	}

	/**
	 * Matches the row in the exact scope, where a null space means global. It saves when the
	 * content differs from its fallback and deletes otherwise, so the key reverts to that
	 * fallback.
	 */
	private void addOrUpdateSection(final String sectionKey, final String spaceKey, String sectionContent) {

		SectionEntity[] sectionEntities;

		if (spaceKey == null) {
			sectionEntities = ao.find(SectionEntity.class, "KEY = ? AND SPACE_KEY IS NULL", sectionKey);
		} else {
			sectionEntities = ao.find(SectionEntity.class, "KEY = ? AND SPACE_KEY = ?", sectionKey, spaceKey);
		}

		// The content must not be null, since both comparisons call replaceAll on it.
		if ((spaceKey == null && isSectionContentDifferentThanDefault(sectionKey, sectionContent)) || (spaceKey != null && isSectionContentDifferentThanGlobal(sectionKey, spaceKey, sectionContent))) {
			SectionEntity sectionEntity;
			if (sectionEntities.length > 0) {
				sectionEntity = sectionEntities[0];
				sectionEntity.setContent(sectionContent);
				sectionEntity.save();
			} else {
				sectionEntity = ao.create(SectionEntity.class, new DBParam("KEY", sectionKey), new DBParam("SPACE_KEY", spaceKey), new DBParam("CONTENT", sectionContent));
			}
			// The event is published only when content is stored, not when a row is deleted.
			themeEventPublisher.publish(new SectionUpdatedEvent(sectionEntity));
		} else {
			// default or global
			ao.delete(sectionEntities);
		}
		// A global change alters what space keys fall back to, so the whole cache goes rather than
		// one entry.
		cache.removeAll();
	}

	private String getDefaultSectionContent(String sectionKey) {
		// The path resolves relative to SkinCore's package, e.g. "footer" reads
		// "theme/defaults/sections/footer.xml" as UTF-8.
		InputStream resourceAsStream = SkinCore.class.getResourceAsStream("theme/defaults/sections/" + sectionKey + ".xml");
		if (resourceAsStream != null) {
			try (InputStream stream = resourceAsStream) {
				return IOUtils.toString(stream, StandardCharsets.UTF_8);
			} catch (IOException ex) {
				logger.warn(ex);
				return null;
			}
		} else {
			return null;
		}
	}

	private String convertWikiToStorage(String wikiMarkup) {
		// Converts using a fresh PageContext tied to no page, and a new list receives any
		// conversion errors but is not read afterwards.
		return xhtmlContent.convertWikiToStorage(wikiMarkup, new DefaultConversionContext(new PageContext()), new ArrayList<>());
	}

	private boolean isSectionContentDifferentThanDefault(String sectionKey, String sectionContent) {
		// Whitespace is ignored when comparing, so "<p> a </p>" equals "<p>a</p>". A section
		// without a bundled default compares with "".
		sectionContent = sectionContent.replaceAll("\\s+", "");
		String defaultSectionContentOldFormat = StringUtils.defaultString(getDefaultSectionContent(sectionKey)).replaceAll("\\s+", "");
		// Macro definitions may be stored either as ac:macro or as ac:structured-macro.
		String defaultSectionContentNewFormat = defaultSectionContentOldFormat.replaceAll("ac:macro", "ac:structured-macro");
		return !sectionContent.equals(defaultSectionContentOldFormat) && !sectionContent.equals(defaultSectionContentNewFormat);
	}

	private boolean isSectionContentDifferentThanGlobal(String sectionKey, String spaceKey, String sectionContent) {
		sectionContent = sectionContent.replaceAll("\\s+", "");
		// Passes FALSE so this comparison never starts a nested migration, since migration itself
		// calls addOrUpdateSection. No global content and no bundled default compares with "".
		String globalSectionContentOldFormat = StringUtils.defaultString(getSectionContent(sectionKey, Boolean.FALSE)).replaceAll("\\s+", "");
		// Macro definitions may be stored either as ac:macro or as ac:structured-macro.
		String globalSectionContentNewFormat = globalSectionContentOldFormat.replaceAll("ac:macro", "ac:structured-macro");
		return !sectionContent.equals(globalSectionContentOldFormat) && !sectionContent.equals(globalSectionContentNewFormat);
	}

	/**
	 * For example, "<p>x</p>" counts as markup and "h1. Title" does not, while null content
	 * throws.
	 */
	private boolean isXhtml(String content) {
		// Check if its XML
		return content.trim().startsWith("<") && content.trim().endsWith(">");
	}
	
	private boolean isMigrationFromBandanaToActiveObjectsRequired() {
		// Migration stays pending exactly as long as this value exists, because the migration
		// removes it when done.
		return bandanaManager.getValue(bandanaContext, SECTION_CONFIG_BANDANA_KEY) != null;
	}
	
	/**
	 * Moves the old section configuration from Bandana into Active Objects.
	 * It will be automatically executed if a section is requested via getSectionContent
	 * and if it is not found within the Active Objects.
	 */
	private void migrateOldSectionConfigurationFromBandanaToActiveObjects() {
		// Every old entry, global or space, is converted from wiki markup without the isXhtml
		// check, and its key is split the same way import splits keys.
		SectionConfiguration sectionConfiguration = (SectionConfiguration) bandanaManager.getValue(bandanaContext, SECTION_CONFIG_BANDANA_KEY);
		for (Entry<String, String> oldSectionEntry : sectionConfiguration.getSections().entrySet()) {
			String oldSectionKey = oldSectionEntry.getKey();
			String oldSectionContent = oldSectionEntry.getValue();
			String xhtmlSectionContent = convertWikiToStorage(oldSectionContent);
			String sectionKey = getSectionKeyFromSpaceSectionKey(oldSectionKey);
			String spaceKey = getSpaceKeyFromSpaceSectionKey(oldSectionKey);
			addOrUpdateSection(sectionKey, spaceKey, xhtmlSectionContent);
		}
		// The value is removed only after all entries are saved, so if one entry fails, the next
		// database miss runs the whole migration again.
		bandanaManager.removeValue(bandanaContext, SECTION_CONFIG_BANDANA_KEY);
	}

	@Override
	public List<SectionEntity> getAllSections() {
		// Returns every row, global and space alike, in a new list.
		return Lists.newArrayList(ao.find(SectionEntity.class));
	}

	@Override
	public void removeCache() {
		// Clears every entry, so the next read of any key goes back to the database or the
		// defaults.
		cache.removeAll();		
	}

}
