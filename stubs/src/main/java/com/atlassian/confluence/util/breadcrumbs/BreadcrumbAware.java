// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

/** An action that names its own breadcrumb. */
public interface BreadcrumbAware {
    Breadcrumb getBreadcrumb();
}
