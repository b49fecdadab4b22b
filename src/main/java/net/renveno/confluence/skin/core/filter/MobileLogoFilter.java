/*
 * Answers every request it handles with a redirect to the standard Confluence logo image and never
 * calls the rest of the filter chain.
 */
package net.renveno.confluence.skin.core.filter;

import com.atlassian.core.filters.AbstractHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileLogoFilter extends AbstractHttpFilter {

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        String contextPath = request.getContextPath();
        // The context path is prefixed so the redirect also works when Confluence runs below a
        // sub-path.
        response.sendRedirect(contextPath + "/s/_/_/images/logo/confluence-logo.png");
    }
}
