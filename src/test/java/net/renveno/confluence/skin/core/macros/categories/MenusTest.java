/*
 * Tests the menu administration actions and menu REST calls on one shared server. The start method
 * builds menu m1 with two top-level groups, Tools and More, and two links, A and B, under Tools.
 * The tests cover the licence gate on the admin screens, creating, renaming and removing menus,
 * moving entries to a new parent, the required fields for each entry type, and the demo menu.
 * Actions answer with their result name, any field errors and a JSON body, one per line, and REST
 * calls answer with a status code and a body. All tests share that menu state.
 */
package net.renveno.confluence.skin.core.macros.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import net.renveno.confluence.skin.core.util.Utils;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class MenusTest {

    /**
     * Id of m1's en_GB root, which holds the top-level entries Tools and More.
     */
    private static final String ROOT = "__GU__ROOT__en_GBm1";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice", "admin alice", "user bob Bob", "login alice", "space DOC Docs",
                "page DOC \"Home\" = <p>Home</p>", "theme net.renveno.confluence.skin.core:RenvenoCore400",
                "action doupdate-menu identifier=m1 title=First", "rest GET /menu/entries menuIdentifier=m1",
                "action doupdate-menu-entry identifier=m1 entryIdentifier=g1 parentIdentifier=" + ROOT + " type=GROUP displayValue=Tools",
                "action doupdate-menu-entry identifier=m1 entryIdentifier=g2 parentIdentifier=" + ROOT + " type=GROUP displayValue=More",
                "action doupdate-menu-entry identifier=m1 entryIdentifier=a1 parentIdentifier=g1 type=LINK displayValue=A link=/a",
                "action doupdate-menu-entry identifier=m1 entryIdentifier=b1 parentIdentifier=g1 type=LINK displayValue=B link=/b");
    }

    @Test
    public void menusAreCreatedRenamedAndRemovedBehindTheLicensedOverview() throws Exception {
        // The overview screen returns the themelicenseexpired result with an error block instead
        // of the list of menus.
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action configure-menus"));
        // The argument is quoted so the title keeps its space; saving an unknown identifier
        // creates the menu.
        assertEquals("success\n{\"result\":\"ok\"}", server.run("action doupdate-menu identifier=gone \"title=To go\""));
        server.run("action doupdate-menu identifier=gone title=Gone");
        assertTrue(server.run("action update-menu identifier=gone").contains("name=\"title\" value=\"Gone\""));
        assertTrue(server.run("rest GET /menu/all").contains("{\"id\":\"gone\",\"title\":\"Gone\",\"systemMenu\":false}"));
        // Saving without a title returns input with a field error on menu-title.
        assertEquals("input\nerror menu-title: [Enter a title.]\n{}", server.run("action doupdate-menu identifier=gone"));
        // Reading the entries first creates the gone menu's en_GB root, and x1 is then added under
        // it.
        server.run("rest GET /menu/entries menuIdentifier=gone", "action doupdate-menu-entry identifier=gone entryIdentifier=x1 "
                + "parentIdentifier=__GU__ROOT__en_GBgone type=LINK displayValue=X link=/x");
        assertEquals("success\n{\"result\":\"ok\"}", server.run("action doremove-menu identifier=gone"));
        assertFalse(server.run("rest GET /menu/all").contains("gone"));
        // the roots of every language go with the menu, and no other root is made in their place
        for (String id : server.bean(MenuManager.class).getConfig().getCategories().keySet()) {
            assertFalse(id, id.contains("gone") || id.equals("x1"));
        }
    }

    @Test
    public void theTreeIsLicensedAndItsEntriesMoveUnderAnotherParent() throws Exception {
        // The tree screen is behind the same licence check as the overview screen.
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action menu-tree identifier=m1"));
        assertEquals("input\nerror: The menu does not exist.\n<p class=\"error\">The menu does not exist.</p>", server.run("action menu-tree identifier=nope"));
        // childrenIds becomes the ordered child list of g2, which moves b1 and a1 out of g1 in the
        // order given.
        assertEquals("success\n{\"result\":\"ok\"}", server.run("action doreorder-menu identifier=m1 entryIdentifier=g2 childrenIds=b1,a1"));
        assertTrue(server.run("rest GET /menu/entries menuIdentifier=m1 identifier=g2").matches("200 \\[\\{\"id\":\"b1\".*\\{\"id\":\"a1\".*"));
        // After the move g1 has no children left.
        assertEquals("200 []", server.run("rest GET /menu/entries menuIdentifier=m1 identifier=g1"));
        // An unknown parent entry makes the reorder fail with input and an error result.
        assertEquals("input\n{\"result\":\"error\"}", server.run("action doreorder-menu identifier=m1 entryIdentifier=nope childrenIds=a1"));
    }

    @Test
    public void theRootMovedUnderItsOwnEntryStaysTheRoot() throws Exception {
        // Moving the root under its own child g1 is accepted, yet Tools still renders at the top,
        // so the root stays where it was.
        assertEquals("success\n{\"result\":\"ok\"}", server.run("login alice", "action doreorder-menu identifier=m1 entryIdentifier=g1 childrenIds=" + ROOT));
        assertTrue(server.run("macro gu-menu id=m1").contains(">Tools</a>"));
    }

    @Test
    public void entriesOfEachTypeAreSavedUnderTheIdTheFormWasGiven() throws Exception {
        // Opening a new-entry form under the root fills in the parent, the language and a newly
        // made entryIdentifier.
        String form = server.run("action new-menu-entry identifier=m1 entryIdentifier=" + ROOT);
        assertTrue(form, form.contains("name=\"parentIdentifier\" value=\"" + ROOT + "\"") && form.contains("name=\"language\" value=\"en_GB\""));
        // The generated id is taken from the form's hidden field and then used to save, showing
        // that the entry is stored under the id the form handed out.
        String id = form.replaceAll("(?s).*name=\"entryIdentifier\" value=\"(\\w+)\".*", "$1");
        String homeId = server.bean(com.atlassian.confluence.pages.PageManager.class).getPage("DOC", "Home").getIdAsString();
        // The save answer echoes the entry id, the menu id and the language the form was opened
        // in.
        assertEquals("success\n{\"result\":\"ok\",\"entryIdentifier\":\"" + id + "\",\"identifier\":\"m1\",\"openedLanguage\":\"en_GB\"}",
                server.run("action doupdate-menu-entry identifier=m1 entryIdentifier=" + id + " parentIdentifier=" + ROOT + " type=PAGE contentId=" + homeId));
        server.run("action doupdate-menu-entry identifier=m1 entryIdentifier=sp parentIdentifier=" + ROOT + " type=SPACE spaceKey=DOC mouseOver=Docs");
        String entries = server.run("rest GET /menu/entries menuIdentifier=m1");
        // A PAGE entry takes its title and its display URL from the page with that content id.
        assertTrue(entries, entries.contains("{\"id\":\"" + id + "\",\"title\":\"Home\",\"url\":\"http://localhost:8090/display/DOC/Home\""));
        assertTrue(entries, entries.contains("{\"id\":\"sp\",\"title\":\"Docs\",\"url\":\"http://localhost:8090/display/DOC\""));
        assertTrue(server.run("action update-menu-entry identifier=m1 entryIdentifier=sp").contains("name=\"spaceKey\" value=\"DOC\""));
        assertEquals("success\n{\"result\":\"ok\",\"entryIdentifier\":\"sp\",\"identifier\":\"m1\"}",
                server.run("action doremove-menu-entry identifier=m1 entryIdentifier=sp"));
        // Removing the same entry a second time returns input with an empty object.
        assertEquals("input\n{}", server.run("action doremove-menu-entry identifier=m1 entryIdentifier=sp"));
    }

    @Test
    public void anEntryNeedsItsMenuParentTypeTitleLinkSpaceAndPage() throws Exception {
        String entry = "action doupdate-menu-entry identifier=m1 parentIdentifier=" + ROOT;
        // Each entry type needs its own fields: a title and a link for LINK, a space key for SPACE
        // and a content id for PAGE; ROOT is not a type that can be chosen.
        assertEquals("input\nerror displayValue: [Enter a title.]\n{}", server.run(entry + " type=LINK link=/x"));
        assertEquals("input\nerror link: [Enter a link.]\n{}", server.run(entry + " type=LINK displayValue=X link="));
        assertEquals("input\nerror type: [Choose a type.]\n{}", server.run(entry + " type=ROOT"));
        assertEquals("input\nerror spaceKey: [Choose a space.]\n{}", server.run(entry + " type=SPACE"));
        assertEquals("input\nerror contentId: [Choose a page.]\n{}", server.run(entry + " type=PAGE"));
        // A missing menu and a missing parent are both reported in the same answer.
        assertEquals("input\nerror: The menu does not exist.\nerror: The parent entry does not exist.\n{}",
                server.run("action doupdate-menu-entry identifier=nope parentIdentifier=nope type=GROUP displayValue=X"));
    }

    @Test
    public void theDemoMenuIsMadeForAdministratorsOnlyAndItsDialogCanBeTurnedOff() throws Exception {
        // Until it is turned off, the header shows the demo dialog to an administrator; nodemo
        // turns it off.
        assertTrue(server.run("login alice", "macro gu-menu").contains("metamenu-demo-dialog"));
        assertEquals("200", server.run("rest POST /menu/nodemo"));
        assertFalse(server.run("macro gu-menu").contains("metamenu-demo-dialog"));
        // Only administrators may create the demo menu; a normal user and an anonymous user both
        // get 401.
        assertEquals("401", server.run("login bob", "rest POST /menu/createdemo"));
        assertEquals("401", server.run("logout", "rest POST /menu/createdemo"));
        String demo = server.run("login alice", "rest POST /menu/createdemo");
        assertTrue(demo, demo.matches("200 \\[\\{\"id\":\"\\w+\",\"title\":\"Home\",.*\"title\":\"Spaces\",.*\"hasChildren\":true\\}\\]"));
        // Creating the demo menu a second time returns the same entries, so no second copy is
        // made.
        assertEquals(demo, server.run("rest POST /menu/createdemo"));
        assertTrue(server.run("rest GET /menu/entries menuIdentifier=BV__FOOTER").contains("\"title\":\"Help\""));
    }

    @Test
    public void aStoredConfigurationWithoutMenusGetsTheDefaultHeaderAndFooter() throws Exception {
        // A stored configuration with no menus is read back from XML; validate adds the header and
        // footer menus and marks the footer as a system menu.
        MenuConfigSettings stored = (MenuConfigSettings) Utils.getXStream().fromXML("<" + MenuConfigSettings.class.getName() + "/>");
        stored.validate();
        assertEquals(2, stored.getMenus().size());
        assertTrue(stored.getMenu(MenuConfigSettings.FOOTER_MENU_ID).getSystemMenu());
    }
}
