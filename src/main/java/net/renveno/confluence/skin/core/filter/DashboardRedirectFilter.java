/*
 * Servlet filter that sends mobile-view requests to the Confluence page a dashboard points at, but
 * only while the licence is valid. It takes the dashboard from the "dashboard" request parameter.
 * When that parameter is blank or matches no dashboard, it falls back to the default mobile
 * dashboard. Requests that are not redirected continue down the filter chain.
 */
package net.renveno.confluence.skin.core.filter;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.core.filters.AbstractHttpFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;
import net.renveno.confluence.skin.core.macros.dashboards.DashboardManager;

import org.apache.commons.lang.StringUtils;

/**
 * Filter fuer Mobile-Ansicht - wenn Dashboard gefunden wird dann Redirect sofern Dashboard kein Confluence-Dashboard ist.
 */
public class DashboardRedirectFilter extends AbstractHttpFilter {

    private final GuThemeHelper guThemeHelper;
    private final PageManager pageManager;

    public DashboardRedirectFilter(final GuThemeHelper guThemeHelper, final PageManager pageManager) {
        this.guThemeHelper = guThemeHelper;
        this.pageManager = pageManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        super.init(filterConfig);
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // With an invalid licence or a non-mobile request, no dashboard is looked up and the
        // request goes straight to the chain.
        if (guThemeHelper.getLicenseStatus().isValidLicense()) {
            if (MobileUtils.isMobileViewRequest(request)) {
                String dashboardId = request.getParameter("dashboard");
                Dashboard dashboard = null;
                if (StringUtils.isNotBlank(dashboardId)) {
                    dashboard = guThemeHelper.getDashboardManager().getDashboard(dashboardId);
                }

                // Covers both a blank parameter and an unknown id. For example, ?dashboard=abc
                // with no such dashboard falls back to the mobile default.
                if (dashboard == null) {
                    dashboardId = guThemeHelper.getDashboardManager().getDefaultDashboardId(DashboardManager.DASHBOARD_MOBILE_GROUP_ID);
                    dashboard = guThemeHelper.getDashboardManager().getDashboard(dashboardId);
                }
                if (dashboard != null) {
                    // Only page-based dashboards that are not the Confluence dashboard and have a
                    // page id qualify. The page lookup then confirms the page exists; if it does
                    // not, the request takes the normal path instead of being redirected.
                    if (!dashboard.isConfluenceDashboard() && dashboard.getUsePage() && dashboard.getPageId() != null) {
                        Page page = pageManager.getPage(dashboard.getPageId().longValue());
                        if (page != null) {
                            response.sendRedirect(request.getContextPath() + "/pages/viewpage.action?pageId=" + dashboard.getPageId());
                            // Returning here skips the filter chain, so no later filter or servlet
                            // handles the redirected request.
                            return;
                        }
                    }
                }
            }
        }

        filterChain.doFilter(request, response);
    }
}
