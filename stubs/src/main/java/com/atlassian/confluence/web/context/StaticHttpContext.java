// Stand-in for the wiki server's API.
package com.atlassian.confluence.web.context;

/**
 * The HttpContext of the request the current thread serves.
 */
public class StaticHttpContext extends HttpContext {
}
