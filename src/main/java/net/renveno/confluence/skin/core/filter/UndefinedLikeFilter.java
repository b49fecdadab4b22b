/*
 * Ends every request it handles with a 404 status. It writes no body and does not pass the request
 * along the filter chain.
 */
package net.renveno.confluence.skin.core.filter;

import com.atlassian.core.filters.AbstractHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class UndefinedLikeFilter extends AbstractHttpFilter {
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // The chain is not called, so no servlet runs for matched requests.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
}
