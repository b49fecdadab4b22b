/*
 * Stores sections in their older markup, both globally and for space DOC, runs the upgrade tasks
 * and checks each rewritten result. The constants are fragments of macro markup: BOX opens a
 * gu-block macro, TITLE and BORDER are its parameters, and MANAGERS is the body that closes it.
 * The expected results show that the border parameter is dropped whatever its position, the space
 * logo box becomes a bv-space-information macro, and a create button is removed from the header
 * but kept elsewhere.
 */
package net.renveno.confluence.skin.core.upgrade;

import static org.junit.Assert.assertEquals;

import net.renveno.confluence.skin.core.macros.sections.SectionService;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class SectionUpgradeTasksTest {

    private static final String BOX = "<ac:structured-macro ac:name=\"gu-block\">";
    private static final String TITLE = "<ac:parameter ac:name=\"i18n\">spaceadmin.manager</ac:parameter>";
    private static final String MANAGERS = "<ac:rich-text-body><ac:structured-macro ac:name=\"gu-spaceadmin\" /></ac:rich-text-body></ac:structured-macro>";
    private static final String BORDER = "<ac:parameter ac:name=\"css_blockelement_border\">5px</ac:parameter>";
    /**
     * A complete gu-block macro whose CSS class marks it as the space logo box.
     */
    private static final String LOGO_BOX = "<ac:structured-macro ac:name=\"gu-block\"><ac:parameter ac:name=\"guBlockCssClass\">blockelement-space-logo</ac:parameter></ac:structured-macro>";
    private static final String CREATE_BUTTON = "<ac:structured-macro ac:name=\"gu-button-add\"><ac:parameter ac:name=\"title\">New</ac:parameter></ac:structured-macro>";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("login alice");
        server.run("space DOC Documentation");
    }

    @Test
    public void sectionsStoredBeforeAreMigratedWhenTheUpgradeTasksRun() throws Exception {
        // sections as an older version of the plug-in stored them
        SectionService sections = server.bean(SectionService.class);
        // Global blog sidebar with the border before the title; the DOC copy below has it after
        // the title, and both must end up as BOX + TITLE + MANAGERS.
        sections.setSectionContent("bv-blog-sidebar", BOX + BORDER + TITLE + MANAGERS);
        sections.setSectionContent("bv-blog-sidebar", BOX + TITLE + BORDER + MANAGERS, "DOC");
        // The logo box sits between the managers box and the paragraph, so the expected result
        // checks that the replacement keeps its place and keeps the content after it.
        sections.setSectionContent("bv-page-sidebar", BOX + TITLE + MANAGERS + LOGO_BOX + "<p>after</p>", "DOC");
        // The global header with a create button; DOC has no header of its own, so the macro for
        // DOC shows this global content after the upgrade.
        sections.setSectionContent("bv-header", "<p>Head</p>" + CREATE_BUTTON);
        sections.setSectionContent("bv-page-sidebar", "<ac:structured-macro ac:name=\"gu-block\" />" + CREATE_BUTTON);
        sections.getSectionContent("bv-header");

        String upgrade = server.run("upgrade");
        // The upgrade reports four lines.
        assertEquals(4, upgrade.split("\n").length);
        assertEquals(BOX + TITLE + MANAGERS, sections.getSectionContent("bv-blog-sidebar"));
        assertEquals(BOX + TITLE + MANAGERS, sections.getSectionContent("bv-blog-sidebar", "DOC"));
        assertEquals(BOX + TITLE + MANAGERS + "<ac:macro ac:name=\"bv-space-information\" /><p>after</p>", sections.getSectionContent("bv-page-sidebar", "DOC"));
        assertEquals("<p>Head</p>", server.run("macro bv-section section=bv-header spaceKey=DOC"));
        // a create button outside the header and a panel box without the space logo stay
        assertEquals("<ac:structured-macro ac:name=\"gu-block\" />" + CREATE_BUTTON, sections.getSectionContent("bv-page-sidebar"));
    }
}
