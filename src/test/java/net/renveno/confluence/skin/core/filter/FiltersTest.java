/*
 * Drives a wiki server through text commands and checks two request filters. Mobile logo requests
 * in any format are redirected with 302 to the server logo. A likes request for content whose id
 * is the literal word undefined gets 404, while a numeric id passes on to the normal handler.
 */
package net.renveno.confluence.skin.core.filter;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class FiltersTest {

    /**
     * Built once before any test and shared by both.
     */
    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
    }

    @Test
    public void mobileLogosAreRedirectedToTheServerLogo() throws Exception {
        assertEquals("302 /s/_/_/images/logo/confluence-logo.png", server.run("request /plugins/servlet/mobile/logo.png"));
        assertEquals("302 /s/_/_/images/logo/confluence-logo.png", server.run("request /plugins/servlet/mobile/logo-small.svg"));
    }

    @Test
    public void likesOfAnUndefinedContentAnswerNotFoundAndOthersPassOn() throws Exception {
        assertEquals("404", server.run("request /rest/likes/1.0/content/undefined/likes"));
        assertEquals("200\npassed on", server.run("request /rest/likes/1.0/content/65540/likes"));
    }
}
