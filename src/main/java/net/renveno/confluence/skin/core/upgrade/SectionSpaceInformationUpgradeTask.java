/*
 * Replaces each gu-block macro that contains the blockelement-space-logo marker with a single
 * bv-space-information macro, in every section whose content matches, as SAL upgrade task build 2.
 * doUpgrade scans all sections and logs each section's content together with whether it matches.
 * It saves the rewritten sections and clears the section service cache once, after the loop.
 */
package net.renveno.confluence.skin.core.upgrade;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.renveno.confluence.skin.core.macros.sections.SectionService;
import net.renveno.confluence.skin.core.macros.sections.dao.SectionEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService({PluginUpgradeTask.class})
@Component
public class SectionSpaceInformationUpgradeTask implements PluginUpgradeTask {

    // The opening tag must end right after ac:name, with no further attributes. The part before
    // the logo marker holds no closing macro tag, so the match starts at the block that has the
    // marker; the lazy group after it stops at the first closing macro tag, and everything up to
    // that tag is replaced.
    private static final String SEARCH_REGEX = "<ac:(structured-macro|macro) ac:name=\"(gu-block)\">((?:(?!</ac:(?:structured-macro|macro)>).)*?)blockelement-space-logo(.*?)</ac:(structured-macro|macro)>";
    private static final Pattern PATTERN = Pattern.compile(SEARCH_REGEX);
    // The replacement always uses the macro element form, whichever of structured-macro or macro
    // matched. It contains no dollar sign or backslash, so replaceAll inserts it literally.
    private static final String REPLACE = "<ac:macro ac:name=\"bv-space-information\" />";

    SectionService sectionService;
    private final Logger logger = Logger.getLogger(this.getClass());

    @Autowired
    public SectionSpaceInformationUpgradeTask(final SectionService sectionService) {
        this.sectionService = sectionService;
    }

    @Override
    public int getBuildNumber() {
        return 2;
    }

    @Override
    public String getShortDescription() {
        return "Replaces the macros for the Titled Panelbox and the Space Logo with the new Space Information macro in the Enterprise Theme " +
                "page and blog sidebar sections.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        List<SectionEntity> allSections = sectionService.getAllSections();
        for (SectionEntity section : allSections) {
            logger.info(section.getContent());
            // A fresh matcher is built here and again in the test below, so logging has no effect
            // on the test's result.
            logger.info(PATTERN.matcher(section.getContent()).find());
            if (PATTERN.matcher(section.getContent()).find()) {
                logger.info("Update old space information box with the new Space Information macro in section" + section.getKey() + " of space " + section.getSpaceKey());
                // Every matching block in the section is replaced, not only the first. For
                // example, <ac:macro ac:name="gu-block">…blockelement-space-logo…</ac:macro>
                // becomes one self-closing bv-space-information macro. Without DOTALL, a block
                // spread over several lines does not match.
                section.setContent(section.getContent().replaceAll(SEARCH_REGEX, REPLACE));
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
