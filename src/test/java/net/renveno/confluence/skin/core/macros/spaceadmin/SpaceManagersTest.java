/*
 * Tests the space-managers list of the plug-in, mostly through its admin screens run as actions in
 * one shared WikiServer. Entries are keyed by space key and can be saved, moved and removed. Tests
 * also cover field checks on users and space keys, the dropping of deleted or renamed users,
 * import for a single space, and a stored value the plug-in cannot read. The list screen is read
 * back as HTML table rows of space key and comma-joined user names. Entries saved by one test
 * remain for the tests after it.
 */
package net.renveno.confluence.skin.core.macros.spaceadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class SpaceManagersTest {

    /**
     * Reply of a successful action: the result name, a newline, then the JSON body.
     */
    private static final String OK = "success\n{\"result\":\"ok\"}";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        // Several users exist from the start, so tests can name managers of their own.
        for (String user : new String[]{"alice Alice Example", "bob Bob Builder", "carol Carol Clark", "dave Dave Doe", "erin Erin Eve"}) {
            server.run("user " + user);
        }
        server.run("admin alice");
        server.run("login alice");
        for (String space : new String[]{"DOC Documentation", "TEAM Team", "OPS Operations", "WEB Website"}) {
            server.run("space " + space);
        }
        server.run("page DOC \"Home\" = <p>Doc</p>");
    }

    @Test
    public void managersAreSavedMovedAndRemovedOnTheScreen() throws Exception {
        // An empty previousSpaceKey saves a new entry; the names are stored without the blank
        // after the comma, as the list shows.
        assertEquals(OK, server.run("action doupdate-space-manager previousSpaceKey= spaceKey=DOC \"userNames=alice, bob\""));
        assertEquals(OK, server.run("action doupdate-space-manager previousSpaceKey= spaceKey=TEAM userNames=carol"));
        String list = server.run("action configure-space-managers");
        assertTrue(list, list.contains("<tr><td>DOC</td><td>alice,bob</td></tr>") && list.contains("<tr><td>TEAM</td><td>carol</td></tr>"));
        assertTrue(server.run("action update-space-manager spaceKey=DOC").contains("name=\"userNames\" value=\"alice,bob\""));
        // Moving TEAM's entry onto DOC replaces DOC's users and removes the TEAM row.
        assertEquals(OK, server.run("action doupdate-space-manager previousSpaceKey=TEAM spaceKey=DOC userNames=carol"));
        list = server.run("action configure-space-managers");
        assertTrue(list, list.contains("<tr><td>DOC</td><td>carol</td></tr>") && !list.contains("<td>TEAM</td>"));
        assertEquals(OK, server.run("action doremove-space-manager spaceKey=DOC"));
        assertTrue(!server.run("action configure-space-managers").contains("<td>DOC</td>"));
    }

    @Test
    public void unknownUsersAnEmptyListAndABlankOrUnknownSpaceAreRefused() throws Exception {
        // One unknown name is enough to refuse the save, even though the other name is a real
        // user.
        assertEquals("input\nerror userNames: [User not found: nobody]\n{}",
                server.run("action doupdate-space-manager previousSpaceKey= spaceKey=TEAM userNames=carol,nobody"));
        // With the only name unknown, no user is left, so both messages appear in one list of
        // field errors.
        assertEquals("input\nerror userNames: [User not found: nobody, Enter at least one user.]\n{}",
                server.run("action doupdate-space-manager previousSpaceKey= spaceKey=TEAM userNames=nobody"));
        // All fields blank gives the user error first, then the space key error.
        assertEquals("input\nerror userNames: [Enter at least one user.]\nerror spaceKey: [Enter a space key.]\n{}",
                server.run("action doupdate-space-manager previousSpaceKey= spaceKey= userNames="));
        // A key that names no space is refused even with a valid user.
        assertEquals("input\nerror spaceKey: [The space does not exist.]\n{}", server.run("action doupdate-space-manager previousSpaceKey= spaceKey=NOPE userNames=alice"));
        // Removing without a space key gives the plain error result.
        assertEquals("error\n{}", server.run("action doremove-space-manager"));
    }

    @Test
    public void theMacroNeedsTheLicence() throws Exception {
        server.run("action doupdate-space-manager previousSpaceKey= spaceKey=WEB userNames=alice,bob");
        // Without a valid licence the macro shows a licence message for Space managers.
        assertTrue(server.run("macro gu-spaceadmin spaceKey=WEB theme=avatar").contains("The macro Space managers needs a valid licence of the theme."));
    }

    @Test
    public void removingOrRenamingAUserTakesThemOffTheList() throws Exception {
        server.run("action doupdate-space-manager previousSpaceKey= spaceKey=OPS userNames=dave,erin,carol");
        assertTrue(server.run("action configure-space-managers").contains("<tr><td>OPS</td><td>dave,erin,carol</td></tr>"));
        // The deleted user is dropped from the entry, and the other names keep their order.
        server.run("remove user dave");
        assertTrue(server.run("action configure-space-managers").contains("<tr><td>OPS</td><td>erin,carol</td></tr>"));
        // After the rename the old name no longer matches a user, so it is dropped rather than
        // replaced by the new one.
        server.run("rename user erin erin.eve");
        assertTrue(server.run("action configure-space-managers").contains("<tr><td>OPS</td><td>carol</td></tr>"));
    }

    @Test
    public void spacesOfTheSameNameAreListedEach() throws Exception {
        server.run("space HR People");
        // Two spaces whose names differ only in case each keep their own row.
        server.run("space STAFF people");
        server.run("action doupdate-space-manager previousSpaceKey= spaceKey=HR userNames=alice");
        server.run("action doupdate-space-manager previousSpaceKey= spaceKey=STAFF userNames=bob");
        String list = server.run("action configure-space-managers");
        assertTrue(list, list.contains("<tr><td>HR</td><td>alice</td></tr>") && list.contains("<tr><td>STAFF</td><td>bob</td></tr>"));
    }

    @Test
    public void importingIntoASpaceTakesThatSpacesKnownManagersFromAConfigurationOfSeveralSpaces() throws Exception {
        server.run("space ARC Archive");
        SpaceAdminConfiguration imported = new SpaceAdminConfiguration();
        // The names have a blank after the comma and include one that is not a user.
        imported.getSpaceAdmins().put("ARC", "bob, nobody");
        imported.getSpaceAdmins().put("DOC", "carol");
        // Imports for ARC only; the test checks only the ARC row, which holds the known user
        // alone, without the unknown name.
        server.bean(SpaceAdminManager.class).importConfigForSpace(imported, "ARC");
        String list = server.run("action configure-space-managers");
        assertTrue(list, list.contains("<tr><td>ARC</td><td>bob</td></tr>"));
    }

    @Test
    public void anUnreadableStoredConfigurationIsNotSavedOver() throws Exception {
        String key = SpaceAdminManager.PLUGIN_ID_KEY;
        BandanaManager bandana = server.bean(BandanaManager.class);
        // Kept so it can be put back at the end.
        Object stored = bandana.getValue(new ConfluenceBandanaContext(key), key);
        // XML naming a class the plug-in cannot load, so the stored value cannot be read.
        server.run("bandana " + key + " " + key + " = <com.example.OldSpaceManagers/>");
        // Opening the list screen reads the configuration; the stored text must be left as it was.
        server.run("action configure-space-managers");
        assertEquals("<com.example.OldSpaceManagers/>", bandana.getValue(new ConfluenceBandanaContext(key), key));
        bandana.setValue(new ConfluenceBandanaContext(key), key, stored);
    }
}
