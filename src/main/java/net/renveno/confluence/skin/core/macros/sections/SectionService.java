/*
 * Contract for section content, stored either globally or per space key, with customization
 * checks, resets, listing, removal per space and cache clearing. Active Objects' @Transactional
 * applies to the whole interface.
 */
package net.renveno.confluence.skin.core.macros.sections;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.macros.sections.dao.SectionEntity;
import net.renveno.confluence.skin.core.themeconfig.ImportExportAware;

@Transactional
public interface SectionService extends ImportExportAware {

    /**
     * Key under which SectionMacro puts the current section identifier into the render context
     * parameters.
     */
    String CONTEXT_PARAM_SECTION_KEY = "bv.enterprisethme.section";

    String SECTION_HEADER = "bv-header";

    /**
     * Extends a section with the web panels registered for it
     * @param section Section to be extended
     * @param macroParams Current context
     * @return Extended section content
     */
    String extendSectionWithWebPanel(String section, Map<String, Object> macroParams);

    String getSectionContent(String sectionIdentifier);

    void setSectionContent(String sectionIdentifier, String content);

    /**
     * Space-scoped overloads used by the space action and the macro; the one-argument forms serve
     * the global action.
     */
    String getSectionContent(String sectionIdentifier, String spaceKey);

    void setSectionContent(String sectionIdentifier, String content, String spaceKey);

    boolean isSectionCustomized(String sectionIdentifier);

    boolean isSectionCustomized(String sectionIdentifier, String spaceKey);

    void resetSectionToDefault(String sectionIdentifier);

    /**
     * Takes a space key, unlike resetSectionToDefault, which resets the global section.
     */
    void resetSectionToGlobal(String sectionIdentifier, String spaceKey);

    void removeSectionsForSpace(String spaceKey);

    List<SectionEntity> getAllSections();

    void removeCache();
}
