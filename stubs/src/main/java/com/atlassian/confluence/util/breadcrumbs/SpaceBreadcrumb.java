// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.spaces.Space;

/** A space (its name), linking to the space's home. */
public class SpaceBreadcrumb extends AbstractBreadcrumb {

    public SpaceBreadcrumb(Space space) {
        super(space.getName(), space.getUrlPath());
    }

    @Override
    protected Breadcrumb getParent() {
        return DashboardBreadcrumb.getInstance();
    }
}
