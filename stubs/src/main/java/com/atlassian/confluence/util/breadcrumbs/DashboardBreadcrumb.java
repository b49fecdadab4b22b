// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

/** The top of every trail: the dashboard. */
public class DashboardBreadcrumb extends AbstractBreadcrumb {

    private static final DashboardBreadcrumb INSTANCE = new DashboardBreadcrumb();

    private DashboardBreadcrumb() {
        super("dashboard.name", "/dashboard.action");
    }

    public static DashboardBreadcrumb getInstance() {
        return INSTANCE;
    }

    @Override
    protected Breadcrumb getParent() {
        return null;
    }
}
