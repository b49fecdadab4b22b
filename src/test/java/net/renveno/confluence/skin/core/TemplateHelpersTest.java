/*
 * Renders the skin's templates on a wiki server and checks what they output. The space design
 * screen shows breadcrumbs and design details, and a panel publishes page metadata as web resource
 * data. Both tests share one server with an administrator, a second user and two spaces.
 */
package net.renveno.confluence.skin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class TemplateHelpersTest {

    private static final String CORE = "net.renveno.confluence.skin.core:";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice");
        server.run("admin alice");
        server.run("user bob");
        server.run("login alice");
        server.run("space DOC Docs");
        server.run("space ENG Engineering");
    }

    @Test
    public void spaceDesignViewShowsBreadcrumbsSpaceToolsDesignAndDarkFeatures() throws Exception {
        server.run("action setglobaldesign designKey=" + CORE + "base5");
        // The dark feature key ends in the space key, so only ENG shows panel box min/max as true;
        // DOC below shows false.
        server.run("feature bv.skin.core.bernina.panelbox.minmax-ENG on");
        // The output of this read is discarded; the assertion after the next action expects only
        // what that action requested.
        server.run("resources");
        String view = server.run("action setspacedesign key=ENG designKey=" + CORE + "bernina");
        assertTrue(view, view.contains("<p> / Dashboard / Engineering / Space tools / Space design</p>\n"
                + "<p><a id=\"space-design-link\" href=\"/spaces/designs/spacedesign.action?key=ENG\">Theme</a></p>\n"
                + "<p>design: " + CORE + "bernina, in use: " + CORE + "bernina</p>\n<p>panel box min/max: true</p>"));
        assertTrue(server.run("resources").startsWith("context skin-bernina\ncontext " + CORE + "bernina\n"));

        // Without a design key the space has no design of its own, shown as empty, and uses the
        // global base5.
        view = server.run("action setspacedesign key=DOC");
        assertTrue(view, view.contains("<p>design: , in use: " + CORE + "base5</p>\n<p>panel box min/max: false</p>"));
        assertTrue(server.run("action setglobaldesign designKey=" + CORE + "base5").contains("<p> / Dashboard / Designs and colours</p>"));
        server.run("page ENG \"Guides\" = <p>g</p>");
        // Drops the leading "page " and keeps the new page's id.
        String setup = server.run("page ENG \"Setup\" parent=\"Guides\" = <p>s</p>").substring(5);
        // With a page id, the breadcrumb runs through the page and its parent before the space
        // tools.
        assertTrue(server.run("action setspacedesign key=ENG pageId=" + setup)
                .contains("<p> / Dashboard / Engineering / Guides / Setup / Space tools / Space design</p>"));
    }

    @Test
    public void pageMetadataPanelPublishesCountsAndTheUsersLike() throws Exception {
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "note".getBytes("UTF-8"));
        server.run("page DOC \"Home\" = <p>d</p>");
        server.run("attach DOC \"Home\" " + file);
        server.run("comment DOC \"Home\" = <p>nice</p>");
        server.run("label DOC \"Home\" news");
        server.run("label DOC \"Home\" team");
        // The like comes from the second user, so for the administrator user-liked is still false.
        server.run("login bob");
        server.run("like DOC \"Home\"");
        server.run("login alice");
        server.run("resources");
        server.run("panel page-metadata");
        assertEquals("metadata num-attachments=1\nmetadata num-comments=1\nmetadata num-labels=2\nmetadata user-liked=false",
                server.run("resources"));
        // Now the administrator likes the page too, so the last metadata line turns true.
        server.run("like DOC \"Home\"");
        server.run("panel page-metadata");
        assertTrue(server.run("resources").endsWith("metadata user-liked=true"));
    }
}
