// Stand-in for the wiki server's API.
package com.atlassian.confluence.web.context;

import com.atlassian.core.filters.ServletContextThreadLocal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The request, response and session the current thread serves (ServletContextThreadLocal).
 */
public class HttpContext {

    public HttpServletRequest getRequest() {
        return ServletContextThreadLocal.getRequest();
    }

    public HttpSession getSession(boolean create) {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getSession(create);
    }
}
