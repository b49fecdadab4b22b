/*
 * Exercises the page alias admin actions on a wiki server with an administrator, a second user and
 * two spaces. An action command returns its result name, then any field errors, then the JSON
 * body, so a successful save reads exactly as the OK constant. Aliases are created globally or
 * through a space screen, listed in HTML tables whose rows carry the alias id, edited and removed.
 * They are also checked against validation, space boundaries and permissions.
 */
package net.renveno.confluence.skin.core.alias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class PageAliasesTest {

    /**
     * Result name and JSON body of a successful alias save or removal.
     */
    private static final String OK = "success\n{\"result\":\"ok\"}";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("user bob Bob Builder");
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space HR Human Resources");
    }

    /**
     * Creates a page and returns its id, which the command prints after "page ".
     */
    private static String page(String space, String title) throws Exception {
        return server.run("page " + space + " \"" + title + "\" = <p>x</p>").substring("page ".length());
    }

    private static String aliasId(String list, String alias) {
        // Returns the data-id of the row whose first cell holds the alias, e.g. "42" from <tr
        // data-id="42" class="selected"><td>jobs</td>. The alias goes into the regex unescaped, so
        // tests pass plain words.
        Matcher matcher = Pattern.compile("data-id=\"(\\d+)\"[^>]*><td>" + alias + "<").matcher(list);
        assertTrue(list, matcher.find());
        return matcher.group(1);
    }

    @Test
    public void aliasesAreAddedEditedListedPerSpaceAndRemoved() throws Exception {
        String guide = page("DOC", "Guide");
        String jobs = page("HR", "Jobs");
        assertEquals(OK, server.run("action doupdate-alias contentId=" + guide + " alias=guide"));
        assertEquals(OK, server.run("action doupdate-space-alias key=HR contentId=" + jobs + " alias=jobs"));
        String all = server.run("action configure-aliases");
        assertTrue(all, all.contains("<td>guide</td><td>" + guide + "</td><td>DOC</td>") && all.contains("<td>jobs</td>"));
        String hr = server.run("action configure-space-aliases key=HR contentId=" + jobs);
        // Opened with the Jobs page id, the HR list marks that row as selected and lists no alias
        // from DOC.
        assertTrue(hr, hr.contains("class=\"selected\"><td>jobs</td>") && !hr.contains("guide"));

        String id = aliasId(all, "guide");
        assertTrue(server.run("action update-alias id=" + id).contains("name=\"alias\" value=\"guide\""));
        // Saving with an existing id renames the alias in place: the id stays the same and the old
        // name is gone.
        assertEquals(OK, server.run("action doupdate-alias id=" + id + " contentId=" + guide + " alias=manual"));
        all = server.run("action configure-aliases");
        assertEquals(id, aliasId(all, "manual"));
        assertFalse(all, all.contains("guide"));

        assertEquals(OK, server.run("action doremove-space-alias key=HR id=" + aliasId(all, "jobs")));
        assertFalse(server.run("action configure-space-aliases key=HR").contains("jobs"));
    }

    @Test
    public void badTakenOrPagelessAliasesAndNonAdministratorsAreRefused() throws Exception {
        String news = page("DOC", "News");
        server.run("action doupdate-alias contentId=" + news + " alias=news");
        // Each refused save returns input, the error keyed by field, and an empty JSON body.
        assertEquals("input\nerror alias-alias: [An alias may hold neither spaces nor a slash.]\n{}",
                server.run("action doupdate-alias contentId=" + news + " \"alias=my news\""));
        assertEquals("input\nerror alias-alias: [An alias may hold neither spaces nor a slash.]\n{}",
                server.run("action doupdate-space-alias key=DOC contentId=" + news + " alias=a/b"));
        assertEquals("input\nerror alias-alias: [This alias is already taken.]\n{}",
                server.run("action doupdate-alias contentId=" + news + " alias=news"));
        // The test expects no page with id 1, so this alias has no target and the save is refused.
        assertEquals("input\nerror alias-contentId: [Choose an existing page.]\n{}",
                server.run("action doupdate-alias contentId=1 alias=elsewhere"));
        // An unknown space key makes the space screens answer notfound, and nothing gets saved.
        assertEquals("notfound", server.run("action configure-space-aliases key=NOPE"));
        assertEquals("notfound", server.run("action doupdate-space-alias key=NOPE contentId=" + news + " alias=nope"));
        assertFalse(server.run("action configure-aliases").contains("nope"));
        // a space's screen touches neither the aliases nor the pages of another space
        String careers = page("HR", "Careers");
        server.run("action doupdate-space-alias key=HR contentId=" + careers + " alias=careers");
        String id = aliasId(server.run("action configure-aliases"), "careers");
        // From DOC's screen, editing HR's alias, pointing an alias at HR's page or removing HR's
        // alias all yield error. HR's alias keeps its id throughout.
        assertEquals("error\n{}", server.run("action doupdate-space-alias key=DOC id=" + id + " contentId=" + news + " alias=taken"));
        assertEquals("error\n{}", server.run("action doupdate-space-alias key=DOC contentId=" + careers + " alias=careers2"));
        assertEquals("error\n{}", server.run("action doremove-space-alias key=DOC id=" + id));
        assertEquals(id, aliasId(server.run("action configure-space-aliases key=HR"), "careers"));
        assertFalse(server.run("action configure-aliases").contains("careers2"));
        server.run("login bob");
        try {
            // A user without admin rights is refused on both screens. The finally block logs the
            // administrator back in even if an assertion fails, so the other tests keep running as
            // administrator.
            assertEquals("notpermitted", server.run("action configure-space-aliases key=DOC"));
            assertEquals("notpermitted", server.run("action configure-aliases"));
        } finally {
            server.run("login alice");
        }
    }

    @Test
    public void trashingOrRemovingAPageRemovesItsAliases() throws Exception {
        String old = page("HR", "Old");
        String gone = page("HR", "Gone");
        server.run("action doupdate-alias contentId=" + old + " alias=old");
        server.run("action doupdate-alias contentId=" + old + " alias=older");
        server.run("action doupdate-alias contentId=" + gone + " alias=gone");
        // Trashing and removing both drop every alias of the page, including the second alias of
        // Old.
        server.run("trash page HR \"Old\"");
        server.run("remove page HR \"Gone\"");
        String hr = server.run("action configure-space-aliases key=HR");
        assertFalse(hr, hr.contains("old") || hr.contains("gone"));
    }
}
