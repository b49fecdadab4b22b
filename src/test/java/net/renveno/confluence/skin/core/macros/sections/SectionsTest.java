/*
 * Checks the section service and the bv-section macro in one shared WikiServer. A section's
 * content is looked up for the space, then globally, then from the shipped default. Tests set
 * content through the SectionService bean and read it back both through the service and by
 * rendering the macro. They also cover migration of an old stored configuration, the licence and
 * permission checks of the admin screens, removal together with a space, the content condition,
 * and export and import. Content set in one test stays in the server for the tests after it.
 */
package net.renveno.confluence.skin.core.macros.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.plugin.hostcontainer.HostContainer;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class SectionsTest {

    /**
     * Condition command with the pre-rendered content fixed to <p>News</p>; tests add the searched
     * text.
     */
    private static final String HAS_CONTENT = "condition net.renveno.confluence.skin.core.conditions.HasSectionContentCondition ctx.pre-rendered-content=<p>News</p>";

    private static WikiServer server;
    private static SectionService sections;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("user bob Bob Builder");
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space TEAM Team");
        server.run("page DOC \"Home\" = <p>Doc</p>");
        sections = server.bean(SectionService.class);
    }

    @Test
    public void aSectionShowsTheSpacesContentElseTheGlobalElseTheShippedDefault() throws Exception {
        // With nothing stored, the header's shipped default renders the same as the gu-menu macro
        // alone; trim ignores surrounding whitespace.
        assertEquals(server.run("macro gu-menu").trim(), server.run("macro bv-section section=bv-header spaceKey=DOC").trim());
        sections.setSectionContent("bv-blog-sidebar", "<p>All spaces</p>");
        sections.setSectionContent("bv-blog-sidebar", "<p>Team only</p>", "TEAM");
        // DOC has no content of its own, so it gets the global text, while TEAM gets its own.
        assertEquals("<p>All spaces</p>", server.run("macro bv-section section=bv-blog-sidebar spaceKey=DOC"));
        assertEquals("<p>Team only</p>", server.run("macro bv-section section=bv-blog-sidebar spaceKey=TEAM"));
        // the current page's space
        assertEquals("<p>All spaces</p>", server.run("macro bv-section section=bv-blog-sidebar"));
        // A section with no stored content and no default renders as empty text.
        assertEquals("", server.run("macro bv-section section=bv-no-such-section spaceKey=DOC"));
    }

    @Test
    public void anOldSectionConfigurationInBandanaIsMigratedOnTheFirstLookUp() throws Exception {
        // The macro class name serves as both the Bandana context and the key of the old
        // configuration.
        String key = "net.renveno.confluence.skin.core.macros.sections.SectionMacro";
        // The old map keys entries by space key, an underscore and the section id, so
        // TEAM_bv-header is TEAM's header; its plain text comes back wrapped in a paragraph.
        server.run("bandana " + key + " " + key + " object = <" + SectionConfiguration.class.getName() + "><sections>"
                + "<entry><string>TEAM_bv-header</string><string>Team header</string></entry></sections></"
                + SectionConfiguration.class.getName() + ">");
        assertEquals("<p>Team header</p>", server.run("macro bv-section section=bv-header spaceKey=TEAM"));
        // The migrated entry counts as TEAM's own content.
        assertTrue(sections.isSectionCustomized("bv-header", "TEAM"));
    }

    @Test
    public void theScreensNeedTheLicenceAndTheServiceBehindThemSavesResetsAndReads() throws Exception {
        // Each of the eight global and space screens, for reading, saving and resetting, answers
        // with the licence page.
        for (String action : new String[]{"configure-sections", "configure-section", "dosave-section", "doreset-section",
                "configure-space-sections key=DOC", "configure-space-section key=DOC", "dosave-space-section key=DOC", "doreset-space-section key=DOC"}) {
            assertEquals(action, "themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action " + action + " sectionIdentifier=bv-page-sidebar wysiwygContent=<p>x</p>"));
        }
        server.run("login bob");
        // A user who is not an admin gets notpermitted instead of the licence page.
        assertEquals("notpermitted", server.run("action configure-space-sections key=DOC"));
        server.run("login alice");

        // content equal to what a section would show anyway is not stored
        sections.setSectionContent("bv-header", "<ac:structured-macro ac:name=\"gu-menu\" />");
        assertFalse(sections.isSectionCustomized("bv-header"));
        sections.setSectionContent("bv-page-sidebar", "<p>Global side</p>");
        // This differs from the global text only in whitespace, so DOC stays uncustomized, as the
        // asserts show.
        sections.setSectionContent("bv-page-sidebar", "<p>  Global side </p>", "DOC");
        assertTrue(sections.isSectionCustomized("bv-page-sidebar"));
        assertFalse(sections.isSectionCustomized("bv-page-sidebar", "DOC"));
        sections.setSectionContent("bv-page-sidebar", "<p>Doc side</p>", "DOC");
        assertEquals("<p>Doc side</p>", sections.getSectionContent("bv-page-sidebar", "DOC"));
        // the screen, made as the server makes it, reads the same service
        ConfigureSpaceSectionsAction screen = server.bean(HostContainer.class).create(ConfigureSpaceSectionsAction.class);
        // setKey picks the space whose sections the screen reports on.
        screen.setKey("DOC");
        assertTrue(screen.isSectionCustomized("bv-page-sidebar"));
        // Dropping DOC's own content makes DOC fall back to the global text.
        sections.resetSectionToGlobal("bv-page-sidebar", "DOC");
        assertEquals("<p>Global side</p>", server.run("macro bv-section section=bv-page-sidebar spaceKey=DOC"));
        // Resetting to the default drops the global text too, so DOC then falls through to the
        // shipped default, which holds the gu-spaceadmin macro.
        sections.resetSectionToDefault("bv-page-sidebar");
        assertFalse(sections.isSectionCustomized("bv-page-sidebar"));
        assertTrue(sections.getSectionContent("bv-page-sidebar", "DOC").contains("ac:name=\"gu-spaceadmin\""));
    }

    @Test
    public void removingASpaceDropsItsSections() throws Exception {
        server.run("space OLD Old");
        sections.setSectionContent("bv-header", "<p>Old header</p>", "OLD");
        assertEquals("<p>Old header</p>", server.run("macro bv-section section=bv-header spaceKey=OLD"));
        // Removing the space deletes its section entries, so neither the macro nor the service
        // sees them any more.
        server.run("remove space OLD");
        assertFalse(server.run("macro bv-section section=bv-header spaceKey=OLD").contains("Old header"));
        assertFalse(sections.isSectionCustomized("bv-header", "OLD"));
    }

    @Test
    public void sectionPanelsShowWhenThePreRenderedContentHoldsTheSearchedText() throws Exception {
        assertEquals("true", server.run(HAS_CONTENT + " ctx.searched-content=News"));
        assertEquals("false", server.run(HAS_CONTENT + " ctx.searched-content=Old"));
        // Without searched-content the condition is false.
        assertEquals("false", server.run(HAS_CONTENT));
    }

    @Test
    public void aSectionWithoutAShippedDefaultIsSavedAndKeepsItsKeyThroughExportAndImport() throws Exception {
        // my_footer has no shipped default, yet both its space content and its global content are
        // kept.
        sections.setSectionContent("my_footer", "<p>Team foot</p>", "TEAM");
        sections.setSectionContent("my_footer", "<p>Foot</p>");
        // The export is taken while TEAM still has its own footer; resetting and then importing it
        // brings that footer back.
        Object exported = sections.getExportConfig();
        sections.resetSectionToGlobal("my_footer", "TEAM");
        sections.importConfig(exported);
        assertEquals("<p>Team foot</p>", server.run("macro bv-section section=my_footer spaceKey=TEAM"));
        // DOC has no footer of its own and gets the global one after the import.
        assertEquals("<p>Foot</p>", server.run("macro bv-section section=my_footer spaceKey=DOC"));
    }
}
