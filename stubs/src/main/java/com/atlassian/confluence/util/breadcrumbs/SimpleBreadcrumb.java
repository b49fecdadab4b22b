// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

/** A breadcrumb of a title and a target below the dashboard. */
public class SimpleBreadcrumb extends AbstractBreadcrumb {

    public SimpleBreadcrumb(String title, String target) {
        super(title, target);
    }

    @Override
    protected Breadcrumb getParent() {
        return DashboardBreadcrumb.getInstance();
    }
}
