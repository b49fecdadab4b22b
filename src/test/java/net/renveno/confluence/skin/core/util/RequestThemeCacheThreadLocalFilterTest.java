/*
 * Checks that a request through the filter clears the per-request theme cache: a value put into
 * the thread-local cache before the request is gone afterwards.
 */
package net.renveno.confluence.skin.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class RequestThemeCacheThreadLocalFilterTest {

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
    }

    @Test
    public void everyRequestLeavesNoCachedThemeValuesBehind() throws Exception {
        // The stale value goes into the test thread's cache, so the check below holds only if the
        // request runs on this same thread.
        RequestThemeCacheThreadLocal.getRequestCache().put(RequestThemeCacheThreadLocal.THEME_CONFIG, "stale");
        // "passed on" shows that the filter handed the request on down the chain.
        assertEquals("200\npassed on", server.run("request /display/DOC/Home"));
        assertNull(RequestThemeCacheThreadLocal.getRequestCache().get(RequestThemeCacheThreadLocal.THEME_CONFIG));
    }
}
