/*
 * Copies space-to-design assignments from the plugin's Bandana store into the design assignment
 * service, as a SAL upgrade task. doUpgrade reads one string stored under the "designs" key and
 * removes its spaces and line feeds. It then scans the string for entry elements that pair a space
 * key string with a design key string, and creates one space assignment per match. A missing or
 * blank value creates nothing, and the task always returns an empty message collection.
 */
package net.renveno.confluence.skin.core.upgrade;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renveno.confluence.skin.core.designs.DesignAssignmentService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService({PluginUpgradeTask.class})
@Component
public class DesignAssignmentsUpgradeTask implements PluginUpgradeTask {

    private static final String PLUGIN_ID_KEY = "net.renveno.confluence.skin.core.designs.DesignManager";
    private static final String BD_KEY = "designs";
    private static final ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext(PLUGIN_ID_KEY);
    // Lazy groups stop at the first closing string tag, so each entry yields one pair; for
    // <entry><string>DOC</string><string>dark</string></entry> the space group is DOC and the
    // design group is dark. DOTALL lets a group include any remaining line terminator, such as a
    // carriage return.
    private static final String ENTRY_REGEX_DESCRIPTION = "<entry><string>(?<space>.*?)</string><string>(?<design>.*?)</string></entry>";
    private static final Pattern ENTRY_PATTERN = Pattern.compile(ENTRY_REGEX_DESCRIPTION, Pattern.DOTALL);

    private final Logger logger = Logger.getLogger(this.getClass());

    private final DesignAssignmentService designAssignmentService;
    private final BandanaManager bandanaManager;

    @Autowired
    public DesignAssignmentsUpgradeTask(final DesignAssignmentService designAssignmentService, @ComponentImport final BandanaManager bandanaManager) {
        this.designAssignmentService = designAssignmentService;
        this.bandanaManager = bandanaManager;
    }

    @Override
    public int getBuildNumber() {
        return 3;
    }

    @Override
    public String getShortDescription() {
        return "Moves the design assignments to active objects from bandana";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        this.logger.warn("Start upgrading designs");
        String xml = (String) bandanaManager.getValue(confluenceBandanaContext, BD_KEY);

        logger.warn("Stored design assignments: " + xml);

        if (StringUtils.isNotBlank(xml)) {
            // Removing every space and line feed lets indented or multi-line entries match the
            // tag-adjacent pattern. It also drops spaces inside the stored values, so "My Space"
            // becomes "MySpace".
            xml = xml.replace(" ", "");
            xml = xml.replace("\n", "");

            Matcher activeMatcher = ENTRY_PATTERN.matcher(xml);
            while (activeMatcher.find()) {
                String space = activeMatcher.group("space");
                String design = activeMatcher.group("design");

                logger.debug("Upgrade for space " + space + " design key = " + design);

                // Called once per match, in string order, so a space key that appears twice leads
                // to two calls for the same space.
                designAssignmentService.createSpaceAssignment(space, design);
            }
        }
        this.logger.warn("Finised upgrading designs");

        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "net.renveno.confluence.skin.core";
    }
}
