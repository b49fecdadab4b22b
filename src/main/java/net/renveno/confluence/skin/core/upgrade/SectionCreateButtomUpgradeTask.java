/*
 * Deletes every gu-button-add macro from the content of each section whose key is bv-header, as
 * SAL upgrade task build 4. doUpgrade loads all sections, then edits and saves only the headers
 * that contain the button. It clears the section service cache once, after the loop, so later
 * reads see the saved content.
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
public class SectionCreateButtomUpgradeTask implements PluginUpgradeTask {

    // The pattern accepts both the structured-macro and the macro element. The body is matched
    // lazily up to the first closing macro tag, and without DOTALL it must lie on one line.
    private static final String SEARCH_REGEX = "<ac:(structured-macro|macro) ac:name=\"(gu-button-add)\"(.*?)</ac:(structured-macro|macro)>";
    private static final Pattern PATTERN = Pattern.compile(SEARCH_REGEX);
    private static final String REPLACE = "";

    SectionService sectionService;
    private final Logger logger = Logger.getLogger(this.getClass());

    @Autowired
    public SectionCreateButtomUpgradeTask(final SectionService sectionService) {
        this.sectionService = sectionService;
    }

    @Override
    public int getBuildNumber() {
        return 4;
    }

    @Override
    public String getShortDescription() {
        return "Replaces the header Create Button so that the WebPanel Button is used.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        List<SectionEntity> allSections = sectionService.getAllSections();
        for (SectionEntity section : allSections) {
            if ("bv-header".equals(section.getKey()) && PATTERN.matcher(section.getContent()).find()) {
                logger.info("Remove the create button from the header" + section.getKey() + " of space " + section.getSpaceKey());
                // replaceAll compiles the same expression as PATTERN, and the empty replacement
                // holds no group references, so each matched button block is deleted outright.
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
