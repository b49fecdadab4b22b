/*
 * Checks how theme changes, colour-scheme changes and space removal act on design assignments, by
 * issuing wiki commands and then asking the server whether the look-and-feel skin condition holds
 * or reading the stored settings. Setup creates an administrator alice, logs her in and adds
 * spaces COL, OPS and OLD, each used by one test. Because all tests share one server, the first
 * two reset the global theme with theme "" before their own steps.
 */
package net.renveno.confluence.skin.core.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.setup.settings.SettingsManager;

import net.renveno.confluence.skin.core.designs.DesignAssignmentService;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class DesignListenersTest {

    /**
     * Module key prefix of the plugin; theme and design keys are appended to it.
     */
    private static final String CORE = "net.renveno.confluence.skin.core:";
    /**
     * Command that evaluates the condition; the server replies "true" or "false".
     */
    private static final String LOOK = "condition net.renveno.confluence.skin.core.conditions.ConfluenceLookAndFeelSkinCondition";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice");
        server.run("admin alice");
        server.run("login alice");
        server.run("space COL Colours");
        server.run("space OPS Operations");
        server.run("space OLD Old");
    }

    @Test
    public void themeChangesAssignDesigns() throws Exception {
        server.run("theme \"\"");
        server.run("page OPS \"Ops\" = <p>o</p>");
        // Giving OPS the plugin's theme, with no global design yet, is enough for the condition to
        // hold.
        server.run("theme OPS " + CORE + "RenvenoCore400");
        assertEquals("true", server.run(LOOK));
        server.run("action setglobaldesign designKey=" + CORE + "base5");
        // With a global design set, switching the global theme to the plugin's theme keeps the
        // condition true; clearing OPS's own theme afterwards makes it false.
        server.run("theme " + CORE + "RenvenoCore400");
        assertEquals("true", server.run(LOOK));
        server.run("theme OPS \"\"");
        assertEquals("false", server.run(LOOK));
    }

    @Test
    public void colourSchemeChangesKeepTheSpaceSchemeUnlessTheSpaceFollowsTheGlobalTheme() throws Exception {
        server.run("theme \"\"");
        server.run("action setglobaldesign designKey=" + CORE + "base5");
        server.run("theme COL " + CORE + "RenvenoCore400");
        server.run("action updatespaceconfluencecolor key=COL colourKey=property.style.navbgcolour colour=#222222");
        // an unknown design drops the space's scheme, but the space's own theme keeps it custom
        String view = server.run("action setspacedesign key=COL designKey=" + CORE + "nosuch");
        // The reply lists each colour with its value and default, so #222222 still listed shows
        // the custom value survived.
        assertTrue(view, view.contains("<li>property.style.navbgcolour #222222 default=</li>"));
        // Once the global theme is the plugin's theme too, a colour change on COL leaves the
        // space's scheme type at global.
        server.run("theme " + CORE + "RenvenoCore400");
        server.run("action updatespaceconfluencecolor key=COL colourKey=property.style.navbgcolour colour=#333333");
        assertEquals("global", server.bean(SettingsManager.class).getSpaceSettings("COL").getColourSchemesSettings().getColourSchemeType());
    }

    @Test
    public void removingASpaceRemovesItsDesignAssignment() throws Exception {
        DesignAssignmentService assignments = server.bean(DesignAssignmentService.class);
        server.run("action setspacedesign key=OLD designKey=" + CORE + "small");
        assertNotNull(assignments.getAssignmentForSpace("OLD"));
        // The reply confirms the removal, and the assignment lookup returns null right after it.
        assertEquals("removed space OLD", server.run("remove space OLD"));
        assertNull(assignments.getAssignmentForSpace("OLD"));
    }
}
