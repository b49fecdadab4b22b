/*
 * Checks that the upgrade moves design assignments stored in the legacy Bandana map (space key to
 * design key) into the new table, so that DOC and ENG keep their designs afterwards.
 */
package net.renveno.confluence.skin.core.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class DesignAssignmentsUpgradeTaskTest {

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice");
        server.run("login alice");
        server.run("space DOC Docs");
        server.run("space ENG Engineering");
    }

    @Test
    public void legacyDesignAssignmentsMoveIntoTheTable() throws Exception {
        // Writes the legacy map: DOC uses base5 and ENG uses small.
        server.run("bandana net.renveno.confluence.skin.core.designs.DesignManager designs = <map>\n"
                + " <entry><string>DOC</string><string>net.renveno.confluence.skin.core:base5</string></entry>"
                + " <entry> <string>ENG</string><string>net.renveno.confluence.skin.core:small</string></entry></map>");
        // The upgrade output must name the task that moves the assignments.
        assertTrue(server.run("upgrade").contains("upgraded 3 Moves the design assignments to active objects from bandana"));
        // without an assignment a space gets bernina, which has the left search and the wiki's look
        server.run("page ENG \"Start\" = <p>e</p>");
        // Checked just after a page is created in ENG; false shows that ENG keeps small rather
        // than falling back to bernina.
        assertEquals("false", server.run("condition net.renveno.confluence.skin.core.conditions.HasLeftSearchCondition"));
        server.run("page DOC \"Home\" = <p>d</p>");
        // Checked after a page is created in DOC; false shows that DOC keeps base5 rather than
        // bernina's wiki look.
        assertEquals("false", server.run("condition net.renveno.confluence.skin.core.conditions.ConfluenceLookAndFeelSkinCondition"));
    }
}
