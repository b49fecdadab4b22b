/*
 * Checks that pages created from the plugin's two dashboard blueprints get the landing view, that
 * only the global blueprint's page also gets a dashboard shown by the gu-dashboard macro, and that
 * trashing or removing the page undoes both. The landing-page condition is queried after each
 * step. Setup creates an administrator alice, logs her in and adds spaces DOC and TEAM.
 */
package net.renveno.confluence.skin.core.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class LandingPagesTest {

    /**
     * Blueprint whose pages get a landing view and a dashboard.
     */
    private static final String GLOBAL = "net.renveno.confluence.skin.core:blueprint-dashboard-global";
    /**
     * Blueprint whose pages get a landing view but no dashboard.
     */
    private static final String SPACE = "net.renveno.confluence.skin.core:blueprint-dashboard-space";
    private static final String LANDING_PAGE = "condition net.renveno.confluence.skin.core.conditions.LandingPageCondition";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space TEAM Team");
    }

    @Test
    public void pagesFromTheDashboardBlueprintsGetTheLandingViewAndTheGlobalOneADashboard() throws Exception {
        // Creating content replies with a five-character prefix before the new id; substring(5)
        // keeps only the id.
        String start = server.run("blueprint DOC \"Start\" " + GLOBAL).substring(5);
        String teamStart = server.run("blueprint TEAM \"Team start\" " + SPACE).substring(5);
        server.run("blueprint DOC \"Other\" com.example.other:some-blueprint");
        // Right after a page from another blueprint, the condition is false.
        assertEquals("false", server.run(LANDING_PAGE));
        // Viewing the space blueprint's page turns the condition true.
        server.run("view TEAM \"Team start\"");
        assertEquals("true", server.run(LANDING_PAGE));
        // Rewriting the Start page keeps its landing view.
        server.run("page DOC \"Start\" = <p>Welcome</p>");
        assertEquals("true", server.run(LANDING_PAGE));
        // Anonymous visitors do not get the landing view.
        server.run("logout");
        assertEquals("false", server.run(LANDING_PAGE));
        server.run("login alice");
        // The global blueprint's dashboard renders its page body; the space blueprint's page has
        // no dashboard, so the macro renders nothing.
        assertEquals("<p>Welcome</p>", server.run("macro gu-dashboard dashboardId=" + start));
        assertEquals("", server.run("macro gu-dashboard dashboardId=" + teamStart));
        // The edit form is prefilled with the page's title and id.
        String form = server.run("action update-dashboard identifier=" + start);
        assertTrue(form, form.contains("name=\"title\" value=\"Start\"") && form.contains("name=\"pageId\" value=\"" + start + "\""));
    }

    @Test
    public void trashingOrRemovingThePageDropsItsLandingViewAndDashboard() throws Exception {
        String gone = server.run("blueprint DOC \"Gone\" " + GLOBAL).substring(5);
        server.run("page DOC \"Gone\" = <p>Gone soon</p>");
        assertEquals("<p>Gone soon</p>", server.run("macro gu-dashboard dashboardId=" + gone));
        // Trashing ends both the landing view and the dashboard.
        server.run("trash page DOC \"Gone\"");
        assertEquals("false", server.run(LANDING_PAGE));
        assertEquals("", server.run("macro gu-dashboard dashboardId=" + gone));
        server.run("blueprint TEAM \"Gone too\" " + SPACE);
        assertEquals("true", server.run(LANDING_PAGE));
        // Removing a page outright ends its landing view as well.
        server.run("remove page TEAM \"Gone too\"");
        assertEquals("false", server.run(LANDING_PAGE));
    }
}
