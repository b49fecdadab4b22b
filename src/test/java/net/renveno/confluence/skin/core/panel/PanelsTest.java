/*
 * Renders the plug-in's web panels in one shared WikiServer and checks their markup. The contacts
 * and launchpad panels emit storage-format macros that other plug-ins provide. The mobile colour
 * panel writes CSS built from the global colour scheme.
 */
package net.renveno.confluence.skin.core.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class PanelsTest {

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("page DOC \"Home\" = <p>Welcome</p>");
    }

    @Test
    public void contactsAndLaunchpadPanelsRenderTheOtherPluginsMacros() throws Exception {
        String contacts = server.run("panel contacts-panel");
        // The contacts panel passes an empty group list and searches by email, full name and user
        // name.
        assertTrue(contacts, contacts.contains("<ac:structured-macro ac:name=\"custom-user-search\" ac:schema-version=\"1\">\n"
                + "<ac:parameter ac:name=\"userGroups\"></ac:parameter>\n"
                + "<ac:parameter ac:name=\"profileFieldSearch\">email,fullName,username</ac:parameter>"));
        assertTrue(contacts, contacts.contains("<ac:structured-macro ac:name=\"my-contacts-macro\""));
        // The launchpad panel's whole output is a single apps macro in compact layout.
        assertEquals("<ac:structured-macro ac:name=\"apps\" ac:schema-version=\"1\"><ac:parameter ac:name=\"layout\">compact</ac:parameter>"
                + "<ac:parameter ac:name=\"appContext\">myapps</ac:parameter></ac:structured-macro>", server.run("panel quick-access-launchpad-panel"));
    }

    @Test
    public void mobileColorPanelShowsTheGlobalTopBarAndBreadcrumbColours() throws Exception {
        // Colours are set in upper case through the global colour action, and the panel's CSS
        // prints them in lower case.
        server.run("action updateglobalconfluencecolor colourKey=property.style.topbarcolour colour=#AA3300");
        server.run("action updateglobalconfluencecolor colourKey=property.style.breadcrumbstextcolour colour=#FFEE00");
        // The top-bar colour becomes the header background, and the breadcrumb text colour becomes
        // its text colour.
        assertTrue(server.run("panel mobile-color-panel").contains("#header { background-color: #aa3300; color: #ffee00; }"));
    }
}
