/*
 * Removes a 5px css_blockelement_border parameter that sits directly next to the
 * spaceadmin.manager i18n parameter in stored section content, as SAL upgrade task build 1.
 * doUpgrade checks every section for either order of the two parameters and rewrites matching
 * content to keep only the i18n parameter. It saves those sections, then clears the section
 * service cache after the loop.
 */
package net.renveno.confluence.skin.core.upgrade;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.renveno.confluence.skin.core.macros.sections.SectionService;
import net.renveno.confluence.skin.core.macros.sections.dao.SectionEntity;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService({PluginUpgradeTask.class})
@Component
public class SectionPaddingUpgradeTask implements PluginUpgradeTask {

    // SEARCH_1 and SEARCH_2 are the same pair in its two possible orders, with nothing between the
    // parameters. A pair separated by whitespace, or one with any other border value, is left
    // unchanged.
    private static final String SEARCH_1 = "<ac:parameter ac:name=\"css_blockelement_border\">5px</ac:parameter><ac:parameter ac:name=\"i18n\">spaceadmin.manager</ac:parameter>";
    private static final String SEARCH_2 = "<ac:parameter ac:name=\"i18n\">spaceadmin.manager</ac:parameter><ac:parameter ac:name=\"css_blockelement_border\">5px</ac:parameter>";
    private static final String REPLACE = "<ac:parameter ac:name=\"i18n\">spaceadmin.manager</ac:parameter>";

    SectionService sectionService;
    private final Logger logger = Logger.getLogger(this.getClass());

    @Autowired
    public SectionPaddingUpgradeTask(final SectionService sectionService) {
        this.sectionService = sectionService;
    }

    @Override
    public int getBuildNumber() {
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Removes the old content-padding of the TitledPanelbox of the SpaceManager in the sections.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        List<SectionEntity> allSections = sectionService.getAllSections();
        for (SectionEntity section : allSections) {
            if (StringUtils.contains(section.getContent(), SEARCH_1) || StringUtils.contains(section.getContent(), SEARCH_2)) {
                logger.info("Found invalid sectiion definition, it will be replaced now for " + section.getSpaceKey() + "." + section.getKey());
                // The two replacements run in turn on the updated content, so a second border
                // around one i18n parameter is also removed: border, i18n, border becomes i18n,
                // border after SEARCH_1, which then matches SEARCH_2 and becomes i18n alone.
                section.setContent(StringUtils.replace(section.getContent(), SEARCH_1, REPLACE));
                section.setContent(StringUtils.replace(section.getContent(), SEARCH_2, REPLACE));
                section.save();
            }
        }
        sectionService.removeCache();
        logger.info("Migrate sections finished");
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "net.renveno.confluence.skin.core";
    }

    public void setSectionService(final SectionService sectionService) {
        this.sectionService = sectionService;
    }
}
