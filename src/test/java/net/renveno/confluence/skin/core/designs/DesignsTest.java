/*
 * Drives the skin's design screens on a wiki server with an administrator, a second user and two
 * spaces. The tests cover the design list, the web resources each design brings, global and space
 * colour updates, and theme activation. They also check input, licence and permission handling.
 * The tests share the server, so the global design one test leaves is where the next starts,
 * unless it sets its own.
 */
package net.renveno.confluence.skin.core.designs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class DesignsTest {

    private static final String CORE = "net.renveno.confluence.skin.core:";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("admin alice");
        server.run("user bob");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space ENG Engineering");
    }

    @Test
    public void designsHaveTheirSkinsAndBringTheirWebResources() throws Exception {
        String view = server.run("action setglobaldesign designKey=" + CORE + "base5");
        // Each row lists the key, name and skin context, whether the design has an icon and a
        // preview, and marks the current design.
        assertTrue(view, view.contains("<li>" + CORE + "base5 Base skin-base5 icon=false preview=false current</li>\n"
                + "<li>" + CORE + "bernina Bernina skin-bernina icon=true preview=true</li>\n"
                + "<li>" + CORE + "small Small skin-none icon=false preview=false</li>"));
        // Read once so the next read holds only what the following design change requested.
        server.run("resources");
        server.run("action setspacedesign key=DOC designKey=" + CORE + "bernina");
        // Bernina brings its skin context, its own context and two design stylesheets; base5
        // brings one stylesheet; small brings only the contexts, with skin none.
        assertEquals("context skin-bernina\ncontext " + CORE + "bernina\nresource " + CORE + "design-resources design.css\n"
                + "resource " + CORE + "design-resources-7 design.css", server.run("resources"));
        server.run("action setspacedesign key=DOC designKey=" + CORE + "base5");
        assertEquals("context skin-base5\ncontext " + CORE + "base5\nresource " + CORE + "design-resources design.css", server.run("resources"));
        server.run("action setspacedesign key=DOC designKey=" + CORE + "small");
        assertEquals("context skin-none\ncontext " + CORE + "small", server.run("resources"));
    }

    @Test
    public void globalDesignScreenSetsDesignsAndColours() throws Exception {
        // The plain screen is refused because the licence is refused, yet the set actions below
        // still answer.
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action globaldesign"));
        assertTrue(server.run("action setglobaldesign designKey=" + CORE + "nosuch").startsWith("input\nerror: The design does not exist."
                + "\n<p class=\"error\">The design does not exist.</p>\n<p> / Dashboard / Designs and colours</p>"));
        // Without a design key both errors come back, each also rendered in the page.
        assertTrue(server.run("action setglobaldesign").startsWith("input\nerror: Choose a design.\nerror: The design does not exist."
                + "\n<p class=\"error\">Choose a design.</p>\n<p class=\"error\">The design does not exist.</p>\n<p>"));

        String view = server.run("action setglobaldesign designKey=" + CORE + "bernina");
        assertTrue(view, view.contains(CORE + "bernina Bernina skin-bernina icon=true preview=true current"));
        assertTrue(view, view.contains("<li>property.style.topbarcolour #1b2a3c default=#1b2a3c</li>"));
        assertTrue(view, view.contains("<li>color_links #0a6ebd default=#0a6ebd</li>"));

        String update = "action updateglobalconfluencecolor colourKey=property.style.topbarcolour colour=";
        // The same colour in capitals is reported as the default, so the comparison ignores case.
        assertEquals("success\n{\"result\":\"ok\",\"isDefaultColor\":true}", server.run(update + "#1B2A3C"));
        assertEquals("success\n{\"result\":\"ok\",\"isDefaultColor\":false}", server.run(update + "#123456"));
        // An invalid colour, or a key the action does not handle, returns an empty JSON body. The
        // Confluence action takes property.style keys; the theme action takes color_links.
        assertEquals("success\n{}", server.run(update + "red;"));
        assertEquals("success\n{}", server.run("action updateglobalconfluencecolor colourKey=color_links colour=#123456"));
        assertEquals("success\n{\"result\":\"ok\",\"isDefaultColor\":false}",
                server.run("action updateglobalthemecolor colourKey=color_links colour=#654321"));
        assertEquals("success\n{}", server.run("action updateglobalthemecolor colourKey=color_links colour=red;"));
        assertEquals("success\n{}", server.run("action updateglobalthemecolor colourKey=property.style.linkcolour colour=#123456"));

        view = server.run("action setglobaldesign designKey=" + CORE + "base5");
        // Switching to base5 shows base5's defaults as current, so values set under bernina do not
        // carry over.
        assertTrue(view, view.contains("<li>property.style.topbarcolour #3c1b2a default=#3c1b2a</li>"));
        assertTrue(view, view.contains("<li>color_links #bd5a0a default=#bd5a0a</li>"));
    }

    @Test
    public void activatingTheThemeSetsTheGlobalThemeAndReappliesTheDesign() throws Exception {
        server.run("action setglobaldesign designKey=" + CORE + "bernina");
        server.run("action updateglobalthemecolor colourKey=color_links colour=#654321");
        // Activation reapplies bernina, resetting color_links to its default; the theme is cleared
        // afterwards so other tests start without it.
        String view = server.run("action activatetheme");
        assertTrue(view, view.contains("theme activated: true"));
        assertTrue(view, view.contains("<li>color_links #0a6ebd default=#0a6ebd</li>"));
        server.run("theme \"\"");
    }

    @Test
    public void spaceDesignScreenSetsDesignsAndColours() throws Exception {
        // The space screen is refused for the licence too.
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action spacedesign key=ENG"));
        server.run("action setglobaldesign designKey=" + CORE + "base5");
        String view = server.run("action setspacedesign key=ENG designKey=" + CORE + "bernina");
        assertTrue(view, view.contains("design: " + CORE + "bernina, in use: " + CORE + "bernina"));
        assertTrue(view, view.contains("<li>property.style.linkcolour #0a6ebd default=#0a6ebd</li>"));

        String update = "action updatespaceconfluencecolor key=ENG colourKey=property.style.linkcolour colour=";
        // The same rules as the global actions, with the space key added.
        assertEquals("success\n{\"result\":\"ok\",\"isDefaultColor\":true}", server.run(update + "#0A6EBD"));
        assertEquals("success\n{}", server.run(update + "red;"));
        assertEquals("success\n{}", server.run("action updatespaceconfluencecolor key=ENG colourKey=color_links colour=#123456"));
        assertEquals("success\n{\"result\":\"ok\",\"isDefaultColor\":false}",
                server.run("action updatespacethemecolor key=ENG colourKey=color_links colour=#123456"));
        assertEquals("success\n{}", server.run("action updatespacethemecolor key=ENG colourKey=property.style.linkcolour colour=#123456"));

        // no design: the space follows the global design again (this threw before)
        view = server.run("action setspacedesign key=ENG");
        // With no design of its own the space uses the global base5 again.
        assertTrue(view, view.contains("design: , in use: " + CORE + "base5"));

        server.run("login bob");
        // A non-administrator is refused; the administrator then logs back in for the remaining
        // tests.
        assertEquals("notpermitted", server.run("action setspacedesign key=ENG designKey=" + CORE + "small"));
        server.run("login alice");
    }
}
