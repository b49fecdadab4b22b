/*
 * Runs the lorem-ipsum and css-class macros on a server with one user, one space and one page, and
 * checks the shape of their output.
 */
package net.renveno.confluence.skin.core.macros;

import static org.junit.Assert.assertEquals;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class TextMacrosTest {

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("page DOC \"Home\" = <p>Welcome</p>");
    }

    @Test
    public void loremIpsumGivesParagraphsOrFallsBackToFiftyWords() throws Exception {
        assertEquals(3, StringUtils.countMatches(server.run("macro lorem-ipsum type=paragraphs count=3"), "<p>"));
        // A negative count is not used; the macro falls back to 50 words separated by single
        // spaces.
        assertEquals(50, server.run("macro lorem-ipsum count=-4").split(" ").length);
    }

    @Test
    public void cssClassWrapsTheBodyAndRefusesAnElementNameWithASpace() throws Exception {
        assertEquals("<section class=\"note\"><p>Boxed</p></section>",
                server.run("macro css-class elem=section class=note = <p>Boxed</p>"));
        // An element name containing a space is refused and div is used instead; the style
        // parameter becomes a style attribute.
        assertEquals("<div style=\"color:red\">x</div>", server.run("macro css-class \"elem=a b\" style=color:red = x"));
    }
}
