// Stand-in for the wiki server's API.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The request and response being served on this thread; the server sets them per request. */
public class ServletContextThreadLocal {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<HttpServletResponse>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }

    public static HttpServletResponse getResponse() {
        return RESPONSE.get();
    }

    public static void setResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }
}
