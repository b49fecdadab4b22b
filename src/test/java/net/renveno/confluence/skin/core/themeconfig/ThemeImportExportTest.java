/*
 * Tests the theme configuration export, import and daily backup end to end by sending script
 * commands to one WikiServer that all four tests share. start builds a known wiki: an admin and a
 * user, two spaces, a design, two menus with an entry, a dashboard, a space manager and a global
 * section. read takes a snapshot of what the server shows for each of these parts, and download
 * saves the export servlet's XML to a file that an import can read. Every test leaves that shared
 * state as it found it, either by importing everything again, logging alice back in or switching
 * the job back on.
 */
package net.renveno.confluence.skin.core.themeconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.core.ConfluenceSidManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.renveno.confluence.skin.core.macros.sections.SectionService;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class ThemeImportExportTest {

    /**
     * Prefix of the plug-in's module keys; the theme and the design keys are built from it, as in
     * CORE + "bernina".
     */
    private static final String CORE = "net.renveno.confluence.skin.core:";
    /**
     * Export parts that must appear both as checkboxes on the import screen and as non-empty
     * elements in the backup, where "<part><" means the element has a child.
     */
    private static final String[] PARTS = {"theme-configurations", "design-assignments", "gu-meta-menus", "gu-dashboards",
            "gu-sections", "gu-spaceadmins"};
    /**
     * Request parameters that tick every import part, with a leading space so they can be added
     * straight to a command; it also ticks customhtml, colourscheme and stylesheets, which PARTS
     * does not check.
     */
    private static final String ALL = " theme-configurations=true design-assignments=true gu-meta-menus=true gu-dashboards=true"
            + " gu-sections=true gu-spaceadmins=true customhtml=true colourscheme=true stylesheets=true";

    private static WikiServer server;
    private static SectionService sections;
    /**
     * Server id; it appears in the export and backup file names and in the backup's serverId
     * element.
     */
    private static String sid;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        // alice is made admin and logged in before the spaces and actions are created; the menu
        // entry's parentIdentifier is the root prefix with menu id m1 appended; the empty
        // previousSpaceKey makes bob DOC's first space manager.
        server.run("user alice Alice", "admin alice", "user bob Bob", "login alice", "space DOC Docs", "space TEAM Team",
                "page DOC \"Home\" = <p>Home</p>", "theme " + CORE + "RenvenoCore400",
                "action setspacedesign key=DOC designKey=" + CORE + "bernina",
                "action doupdate-menu identifier=m1 title=First", "action doupdate-menu identifier=m2 title=Second",
                "rest GET /menu/entries menuIdentifier=m1",
                "action doupdate-menu-entry identifier=m1 entryIdentifier=a1 parentIdentifier=__GU__ROOT__en_GBm1 type=LINK displayValue=A link=/a",
                "action doupdate-dashboard title=Start usePage=false visible=true \"wikiMarkup=h1. Start\" standardDashboard=true",
                "action doupdate-space-manager previousSpaceKey= spaceKey=DOC userNames=bob");
        sections = server.bean(SectionService.class);
        // Stored without a space key, so DOC, which has no content of its own for this section,
        // shows this global content.
        sections.setSectionContent("bv-blog-sidebar", "<p>Blog side</p>");
        sid = server.bean(ConfluenceSidManager.class).getSid();
    }

    /** The design, menus, dashboard, section and space manager as the server shows them. */
    private static String read() throws Exception {
        // Each command's output goes on its own line, so two snapshots are equal only when every
        // view, menu, dashboard, section and manager table matches.
        StringBuilder out = new StringBuilder();
        for (String line : new String[]{"view DOC \"Home\"", "macro gu-block title=T = <p>x</p>", "rest GET /menu/all",
                "rest GET /menu/entries menuIdentifier=m1", "macro gu-dashboard", "macro bv-section section=bv-blog-sidebar spaceKey=DOC",
                "action configure-space-managers"}) {
            out.append(server.run(line)).append('\n');
        }
        return out.toString();
    }

    private static File file(String content) throws Exception {
        // The temp file is removed when the JVM exits.
        File file = File.createTempFile("themeconfig", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The export tab's download, saved as the file an administrator would upload again. */
    private static File download() throws Exception {
        // Logs alice in first so the export runs as an admin; the response holds the status, the
        // headers and then the body, and the name in Content-Disposition must be
        // themeconfig-<sid>.xml.
        String response = server.run("login alice", "request /plugins/servlet/skin/themeconfig-export");
        assertTrue(response, response.startsWith("200\nContent-Type: text/xml;charset=UTF-8\n"
                + "Content-Disposition: attachment; filename=\"themeconfig-" + sid + ".xml\"\n<?xml"));
        // Cutting at "<?xml" drops the status and header lines and keeps only the XML body.
        return file(response.substring(response.indexOf("<?xml")));
    }

    @Test
    public void aConfigurationExportedChangedAndImportedBackReadsAsBefore() throws Exception {
        String before = read();
        // Checks that the setup took effect, so the later equality proves each part was restored
        // and was not just empty.
        assertTrue(before, before.contains("skin-bernina") && before.contains("\"title\":\"Second\"") && before.contains("h1. Start")
                && before.contains("<p>Blog side</p>") && before.contains("<td>DOC</td><td>bob</td>"));
        File export = download();
        // Changes every exported part: the design to small, menu m2 removed, m1 renamed, a
        // different dashboard, and alice as DOC's manager.
        server.run("action setspacedesign key=DOC designKey=" + CORE + "small", "action doremove-menu identifier=m2",
                "action doupdate-menu identifier=m1 title=Renamed",
                "action doupdate-dashboard title=Other usePage=false visible=true \"wikiMarkup=h1. Other\" standardDashboard=true",
                "action doupdate-space-manager previousSpaceKey=DOC spaceKey=DOC userNames=alice");
        sections.setSectionContent("bv-blog-sidebar", "<p>Changed</p>");
        // Confirms the changes can be seen, so the final assertEquals can only pass if the import
        // put them back.
        assertNotEquals(before, read());

        String view = server.run("action doimport-themeconfig upload.file=" + export + ALL);
        assertTrue(view, view.startsWith("success\n<p class=\"active-tab\">export</p>\n<p class=\"message\">Wiki settings imported.</p>"));
        // Splitting on the class attribute gives one more piece than there are messages, so 8
        // pieces means seven message paragraphs.
        assertEquals(view, 8, view.split("class=\"message\"").length);
        assertEquals(before, read());
        // The import does not delete the file it was given.
        assertTrue("the upload's copy is deleted, the administrator's file stays", export.exists());
    }

    @Test
    public void onlyTheTickedPartsAreImportedIntoTheGlobalConfigurationOrOneSpace() throws Exception {
        File export = download();
        // Both changes happen after the export, so the file still holds title First and manager
        // bob.
        server.run("action doupdate-menu identifier=m1 title=Ticked", "action doupdate-space-manager previousSpaceKey=DOC spaceKey=DOC userNames=alice");
        sections.setSectionContent("bv-blog-sidebar", "<p>Global now</p>");
        // Only the menus are ticked, so only "Menus imported." appears; splitting on the export
        // paragraph keeps the result line, the active tab and the messages.
        assertEquals("success\n<p class=\"active-tab\">export</p>\n<p class=\"message\">Menus imported.</p>",
                server.run("action doimport-themeconfig upload.file=" + export + " gu-meta-menus=true").split("\n<p class=\"export\">")[0]);
        assertTrue(server.run("rest GET /menu/all").contains("\"id\":\"m1\",\"title\":\"First\""));
        // The space managers were not ticked, so alice stays DOC's manager.
        assertTrue(server.run("action configure-space-managers").contains("<td>DOC</td><td>alice</td>"));

        // With spaceKey=TEAM, the exported global section is written into TEAM only, and the
        // global content "Global now" is left alone.
        server.run("action doimport-themeconfig upload.file=" + export + " gu-sections=true spaceKey=TEAM");
        // DOC still falls back to the changed global content.
        assertEquals("<p>Global now</p>", server.run("macro bv-section section=bv-blog-sidebar spaceKey=DOC"));
        assertEquals("<p>Blog side</p>", server.run("macro bv-section section=bv-blog-sidebar spaceKey=TEAM"));
        // Imports every part again so later tests see the setup state.
        server.run("action doimport-themeconfig upload.file=" + export + ALL);
    }

    @Test
    public void aFileThatIsNotAnExportGivesItsError() throws Exception {
        // Text that follows the error line in each failed import: the active tab and the error
        // paragraph.
        String form = "\n<p class=\"active-tab\">export</p>\n<p class=\"error\">";
        // Without upload.file the result is input, and the error appears both as an action error
        // and in the form.
        assertTrue(server.run("action doimport-themeconfig" + ALL).startsWith("input\nerror: Choose a file to import." + form + "Choose a file to import.</p>"));
        // A file that is not XML gives the same error, but with the result success.
        assertTrue(server.run("action doimport-themeconfig upload.file=" + file("not an export") + ALL)
                .startsWith("success\nerror: Choose a file to import." + form + "Choose a file to import.</p>"));
        // A root element holding a part that no importer handles names that part in the error.
        assertTrue(server.run("action doimport-themeconfig upload.file=" + file("<gu-theme-export><gu-calendars><x/></gu-calendars></gu-theme-export>") + ALL)
                .startsWith("success\nerror: Nothing can import gu-calendars." + form + "Nothing can import gu-calendars.</p>"));
        // bob is not an admin: the servlet answers 403, and bob stays logged in for the two
        // actions below, which answer notpermitted.
        assertEquals("403", server.run("login bob", "request /plugins/servlet/skin/themeconfig-export"));
        assertEquals("notpermitted", server.run("action doeditconfig-themeconfig dailyBackupDatePattern=yyyy"));
        assertEquals("notpermitted", server.run("action doimport-themeconfig upload.file=" + file("<gu-theme-export/>") + ALL));
        // Restores the admin login for the other tests.
        server.run("login alice");
    }

    @Test
    public void theDailyBackupWritesTheWholeExportUnderTheDatePatternOfTheScreen() throws Exception {
        // An empty pattern is rejected with the result input and an error tied to the
        // dailyBackupDatePattern field.
        assertTrue(server.run("action doeditconfig-themeconfig dailyBackupDatePattern=").startsWith("input\nerror dailyBackupDatePattern: [Enter a date pattern.]"
                + "\n<p class=\"active-tab\">export</p>\n<p class=\"error\" data-field=\"dailyBackupDatePattern\">Enter a date pattern.</p>"));
        // Expected backup name: themeconfig-<sid>-<today formatted with the pattern>.xml, so
        // yyyyMMdd adds eight digits.
        String name = "themeconfig-" + sid + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xml";
        String screen = server.run("action doeditconfig-themeconfig dailyBackupDatePattern=yyyyMMdd");
        // After saving, the screen shows the job as on, the saved pattern and the file name that
        // the pattern gives.
        assertTrue(screen, screen.contains("<p>backup-themeconfig-job: on</p>\n<input name=\"dailyBackupDatePattern\" value=\"yyyyMMdd\" />\n<p>" + name + "</p>"));
        for (String part : PARTS) {
            assertTrue(part, screen.contains("<input type=\"checkbox\" name=\"" + part + "\" value=\"true\" />"));
        }

        String job = server.run("job backup-themeconfig-job");
        // The job reports SUCCESS followed by the path of the written file, which lies in a
        // backups folder.
        assertTrue(job, job.startsWith("SUCCESS ") && job.endsWith(File.separator + "backups" + File.separator + name));
        // substring(8) skips the 8 characters of "SUCCESS " to leave the path.
        String backup = new String(Files.readAllBytes(new File(job.substring(8)).toPath()), StandardCharsets.UTF_8);
        // The backup has the server id and an empty exportUser element.
        assertTrue(backup, backup.contains("<serverId>" + sid + "</serverId>") && backup.contains("<exportUser></exportUser>"));
        for (String part : PARTS) {
            assertTrue(part, backup.contains("<" + part + "><"));
        }

        server.run("job backup-themeconfig-job off");
        // Once the job is off, both the screen and a run of the job report it as off.
        assertTrue(server.run("action importexport-themeconfig").contains("<p>backup-themeconfig-job: off</p>"));
        assertEquals("job backup-themeconfig-job is off", server.run("job backup-themeconfig-job"));
        // Switches the job back on for the other tests.
        server.run("job backup-themeconfig-job on");
    }
}
