/*
 * Calls the plug-in's REST lookups in one shared WikiServer and checks their status and JSON.
 * Searches match a prefix and cover pages, blog posts, a space's content, groups and users. Other
 * calls return the language list, with and without the short-names feature, and the icon-font
 * list. Each reply comes back as the status code, a space, then the body. Tests that log out or
 * switch on a feature log back in and switch it off again in a finally block, so the other tests
 * keep the logged-in user.
 */
package net.renveno.confluence.skin.core.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class RestLookupsTest {

    private static WikiServer server;
    private static String plan;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("user bob Bob Builder");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space HR Human Resources");
        // Drops the "page " prefix of the reply, leaving the page id to compare with the search
        // result.
        plan = server.run("page DOC \"Holiday plan\" = <p>x</p>").substring("page ".length());
        server.run("blog DOC \"Hot news\" = <p>y</p>");
        server.run("page HR \"Hiring\" = <p>z</p>");
        server.run("group developers alice");
        server.run("group dev-leads bob");
    }

    @Test
    public void searchFindsPagesBlogsContentOfASpaceGroupsAndUsers() throws Exception {
        // Hol matches only the page Holiday plan; the blog Hot news and the HR page Hiring do not
        // start with it.
        assertEquals("200 [{\"id\":" + plan + ",\"name\":\"Holiday plan\",\"spaceKey\":\"DOC\",\"spaceName\":\"Documentation\",\"contentType\":\"page\"}]",
                server.run("rest GET /search/pages q=Hol"));
        // Ho would match Holiday plan as well, but the blog search leaves pages out.
        String blogs = server.run("rest GET /search/blogs q=Ho");
        assertTrue(blogs, blogs.contains("\"name\":\"Hot news\"") && blogs.contains("\"contentType\":\"blog\"") && !blogs.contains("Holiday"));
        assertTrue(server.run("rest GET /search/content q=Hiring spaceKey=HR").contains("\"name\":\"Hiring\""));
        // The same text scoped to DOC finds nothing, since Hiring lives in HR.
        assertEquals("200 []", server.run("rest GET /search/content q=Hiring spaceKey=DOC"));
        // dev matches both groups; each group's name serves as both its id and its name.
        assertEquals("200 [{\"id\":\"developers\",\"name\":\"developers\"},{\"id\":\"dev-leads\",\"name\":\"dev-leads\"}]",
                server.run("rest GET /search/groups q=dev"));
        // A user's id is the user name, and name is the full name.
        assertEquals("200 [{\"id\":\"bob\",\"name\":\"Bob Builder\"}]", server.run("rest GET /search/users q=Bob"));
        server.run("logout");
        try {
            // Without a login the user search answers 401.
            assertEquals("401", server.run("rest GET /search/users q=Bob"));
        } finally {
            server.run("login alice");
        }
    }

    @Test
    public void languagesGiveShortNamesWithTheDarkFeatureOnAndAnswerAnonymously() throws Exception {
        // By default the name carries the country in parentheses, and href is empty.
        assertTrue(server.run("rest GET /languages").contains("{\"key\":\"de_DE\",\"name\":\"Deutsch (Deutschland)\",\"logo\":\"/images/icons/flags/de.png\",\"href\":\"\"}"));
        server.run("feature bv.skin.core.short.languages on");
        server.run("logout");
        try {
            String languages = server.run("rest GET /languages");
            // With the feature on, names drop the country, and the call works without a login.
            assertTrue(languages, languages.contains("\"name\":\"Deutsch\",") && languages.contains("\"name\":\"English\","));
        } finally {
            server.run("login alice");
            server.run("feature bv.skin.core.short.languages off");
        }
    }

    @Test
    public void iconFontListsTheStylesheetsIcons() throws Exception {
        // The first icon listed is icon-home and the last is icon-search; .* allows any entries
        // between them.
        assertTrue(server.run("rest GET /icon-font").matches("200 \\[\\{\"name\":\"icon-home\",\"code\":\"e900\"\\},.*\\{\"name\":\"icon-search\",\"code\":\"e903\"\\}\\]"));
    }
}
