// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

/** A space administration action, titled by the i18n key "(action class).action.name", below its space. */
public class SpaceAdminActionBreadcrumb extends AbstractBreadcrumb {

    private final Space space;

    public SpaceAdminActionBreadcrumb(ConfluenceActionSupport action, Space space) {
        super(action.getClass().getName() + ".action.name", "");
        this.space = space;
    }

    @Override
    protected Breadcrumb getParent() {
        return new SpaceBreadcrumb(space);
    }
}
