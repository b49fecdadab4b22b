/*
 * Servlet filter that installs a fresh, empty cache map in RequestThemeCacheThreadLocal before the
 * request goes down the chain, and removes it afterwards.
 */
package net.renveno.confluence.skin.core.util;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class RequestThemeCacheThreadLocalFilter implements Filter {

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        try {
            // This map has no TIMING entry, so RequestThemeCacheThreadLocal.log returns "" during
            // the request unless a Timer is stored.
            RequestThemeCacheThreadLocal.setRequestCache(new HashMap());
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Runs in finally so the thread drops this request's map even when the chain throws.
            RequestThemeCacheThreadLocal.clearRequestCache();
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
    }
}
