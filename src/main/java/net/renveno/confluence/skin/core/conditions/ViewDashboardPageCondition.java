/*
 * Shows a fragment when the active dashboard from the dashboard manager is set to use a page, has
 * a page id and is not the Confluence dashboard. It also requires a servlet request on the current
 * thread and a context outside any space.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;
import net.renveno.confluence.skin.core.macros.dashboards.DashboardManager;
import net.renveno.confluence.skin.core.util.Timer;

public class ViewDashboardPageCondition extends BaseConfluenceCondition {
    private final DashboardManager dashboardManager;

    public ViewDashboardPageCondition(DashboardManager dashboardManager) {
        this.dashboardManager = dashboardManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(ViewDashboardPageCondition.class, "");
        Dashboard activeDashboard = this.dashboardManager.getActiveDashboard();
        // The checks short-circuit from left to right, so a null dashboard stops evaluation before
        // getUsePage is called. ServletContextThreadLocal.getRequest() is null when no servlet
        // request is bound to the current thread.
        boolean result = activeDashboard != null && activeDashboard.getUsePage() && activeDashboard.getPageId() != null && !activeDashboard.isConfluenceDashboard() && ServletContextThreadLocal.getRequest() != null && context.getSpace() == null;
        timer.log("Condition End");
        return result;
    }
}
