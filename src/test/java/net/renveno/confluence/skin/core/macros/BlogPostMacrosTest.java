/*
 * Covers the blog-post listing macros (blog posts, teaser box, top stories), the blog tree and
 * blog search as seen by users with and without access, and the schema migration of stored macros.
 * Setup writes a one-byte photo, creates users alice and bob and spaces NEWS and TEAM, then
 * publishes Alpha, Beta (by bob, with the photo attached) and Gamma in NEWS and Delta in TEAM, in
 * that order, ending logged in as alice. run calls a macro bean directly with the NEWS Home page
 * as context and flattens whitespace so assertions can match the HTML as one line.
 */
package net.renveno.confluence.skin.core.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.ixdenor.confluence.commons.macros.AbstractContentMacro;

import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.MacroRegistry;
import standin.WikiServer;

/**
 * The blog-post macros show the licence error in the server; the list behind the check is run on
 * the macros themselves.
 */
public class BlogPostMacrosTest {

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        File photo = new File(Files.createTempDirectory("posts").toFile(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1});
        server.run("user alice Alice Example");
        server.run("user bob Bob Builder");
        server.run("login alice");
        server.run("space NEWS News");
        server.run("space TEAM Team");
        server.run("blog NEWS \"Alpha\" = <p>First words</p>");
        server.run("login bob");
        server.run("blog NEWS \"Beta\" = <p>Second words</p>");
        server.run("attach NEWS \"Beta\" " + photo);
        server.run("login alice");
        server.run("blog NEWS \"Gamma\" = <p>Third words</p>");
        server.run("blog TEAM \"Delta\" = <p>Elsewhere</p>");
        server.run("page NEWS \"Home\" = <p>Home</p>");
    }

    private static String run(AbstractContentMacro macro, String... params) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (String param : params) {
            // Splits each name=value at the first equals sign, so a value may contain '='. A
            // parameter without '=' throws, because indexOf gives -1 and substring(0, -1) fails; a
            // repeated name keeps the last value.
            map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
        PageContext page = new PageContext(server.bean(PageManager.class).getPage("NEWS", "Home"));
        // Every whitespace run becomes one space, so the regexes below work with .* and no DOTALL
        // flag.
        return macro.execute(new MacroExecutionContext(map, "", page)).replaceAll("\\s+", " ");
    }

    @Test
    public void blogPostsShowTheLicenceErrorAndListBehindItNewestFirstInPages() throws Exception {
        assertTrue(server.run("macro gu-blog-posts").contains("The macro Blog posts needs a valid licence"));
        BlogPostsMacro macro = server.bean(BlogPostsMacro.class);
        // Page size 2 over NEWS, newest first, gives Gamma then Beta and a next offset of 2; the
        // newest post's body is rendered too.
        String first = run(macro, "usepagination=true", "maxResults=2", "spaces=NEWS");
        assertTrue(first, first.matches(".*>Gamma<.*>Beta<.*data-next-offset=\"2\".*") && first.contains("<p>Third words</p>"));
        // Starting at offset 2 leaves only Alpha, so no further link is rendered.
        String rest = run(macro, "startOffset=2", "maxResults=2");
        assertTrue(rest, rest.contains(">Alpha<") && !rest.contains(">Beta<") && !rest.contains("class=\"more\""));
    }

    @Test
    public void blogPostsFrameSpacesAndAuthors() throws Exception {
        BlogPostsMacro macro = server.bean(BlogPostsMacro.class);
        // Without pagination only a frame is rendered, carrying the spaces and start offset as
        // data attributes; no posts are in it.
        String frame = run(macro);
        assertTrue(frame, frame.contains("data-spaces=\"NEWS\" data-start-offset=\"0\"") && !frame.contains("Gamma"));
        String byBob = run(macro, "usepagination=true", "author=bob");
        assertTrue(byBob, byBob.contains(">Beta<") && !byBob.contains(">Gamma<"));
        // @all spans every space, so Delta from TEAM comes first as the newest post.
        String all = run(macro, "usepagination=true", "spaces=@all");
        assertTrue(all, all.matches(".*>Delta<.*>Gamma<.*>Beta<.*>Alpha<.*"));
    }

    @Test
    public void aPostRestrictedToAGroupIsFoundOnlyByItsMembers() throws Exception {
        server.run("group insiders bob");
        String secret = server.run("blog TEAM \"Secret\" = <p>Hidden</p>").substring(5);
        // Only insiders may see the post; bob was just added to the group and alice is not in it.
        server.run("restrict TEAM \"Secret\" insiders");
        server.run("view NEWS \"Home\"");
        BlogPostsMacro macro = server.bean(BlogPostsMacro.class);
        assertFalse(run(macro, "usepagination=true", "spaces=TEAM").contains(">Secret<"));
        assertFalse(server.run("macro blog-tree spaces=TEAM").contains(secret));
        // For alice the listing, the blog tree and blog search all leave the post out; search
        // answers an empty list.
        assertEquals("200 []", server.run("rest GET /search/blogs q=Secret"));
        server.run("login bob");
        try {
            assertTrue(run(macro, "usepagination=true", "spaces=TEAM").contains(">Secret<"));
            assertTrue(server.run("macro blog-tree spaces=TEAM").contains("data-newestblogid=\"" + secret + "\""));
            assertTrue(server.run("rest GET /search/blogs q=Secret").contains("Secret"));
        } finally {
            // Restores alice whether or not the assertions pass, since the other tests run as her.
            server.run("login alice");
        }
    }

    @Test
    public void teaserBoxShowsThreePostsWithThumbnailAndTitleOffset() throws Exception {
        assertTrue(server.run("macro teaser-box").contains("The macro Teaser box needs a valid licence"));
        String teaser = run(server.bean(TeaserBoxMacro.class), "spaces=NEWS,TEAM", "height=100", "teaserBoxColor=red");
        // Splitting on the marker gives one more piece than there are matches, so 4 pieces means
        // three teasers.
        assertEquals(4, teaser.split("class=\"teaser\"").length);
        // With height=100 the title is offset to top: 60px, and Beta is shown with its attached
        // photo.
        assertTrue(teaser, teaser.contains("top: 60px") && teaser.contains("background-color: red")
                && teaser.matches(".*photo.png.*>Beta<.*"));
    }

    @Test
    public void topStoriesFallBackToTheFirstImageUnlessSwitchedOff() throws Exception {
        assertTrue(server.run("macro top-stories").contains("The macro Top stories needs a valid licence"));
        TopStoriesMacro macro = server.bean(TopStoriesMacro.class);
        // autoSlide is given in seconds and rendered in milliseconds, 2 becoming 2000; width 300
        // is expected with height 250 and a title offset of 99px.
        String slider = run(macro, "display=full-image-slider", "width=300", "autoSlide=2", "title=News");
        assertTrue(slider, slider.contains("width: 300px; height: 250px") && slider.contains("data-auto-slide=\"2000\"")
                && slider.contains("top: 99px") && slider.contains("<h2>News</h2>") && slider.contains("photo.png"));
        // Both the old flag and the newer thumbnailType=noFallback turn off the first-image
        // fallback.
        assertFalse(run(macro, "showFirstThumbnailFallback=false").contains("photo.png"));
        assertFalse(run(macro, "thumbnailType=noFallback").contains("photo.png"));
    }

    @Test
    public void storedContentMacrosMigrateTheThumbnailFlag() throws Exception {
        // Each of the three macros has a migration from schema 1 that replaces
        // showFirstThumbnailFallback=false with thumbnailType=noFallback and raises the version to
        // 2.
        for (String name : new String[]{"gu-blog-posts", "teaser-box", "top-stories"}) {
            MacroDefinition old = new MacroDefinition(Collections.singletonMap("showFirstThumbnailFallback", "false"), 1, null);
            MacroDefinition migrated = MacroRegistry.getMigration(name, 1).migrate(old, null);
            assertEquals(Collections.singletonMap("thumbnailType", "noFallback"), migrated.getParameters());
            assertEquals(2, migrated.getSchemaVersion());
        }
        // When thumbnailType is already set, the migration keeps its value and only drops the old
        // flag.
        MacroDefinition kept = new MacroDefinition(Collections.singletonMap("thumbnailType", "first"), 1, null);
        kept.setParameter("showFirstThumbnailFallback", "false");
        assertEquals(Collections.singletonMap("thumbnailType", "first"), MacroRegistry.getMigration("top-stories", 1).migrate(kept, null).getParameters());
    }
}
