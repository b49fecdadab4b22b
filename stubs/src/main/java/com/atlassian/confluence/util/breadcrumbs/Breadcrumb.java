// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

import java.util.List;

/** One step of a page's breadcrumb trail. */
public interface Breadcrumb {

    /** The title: an i18n key or a plain text. */
    String getTitle();

    /** The site-relative link, empty for the current page. */
    String getTarget();

    /** The title's text (the title itself when it is no i18n key). */
    String getDisplayTitle();

    /** The breadcrumbs from the dashboard down to this one. */
    List<Breadcrumb> getBreadcrumbsTrail();
}
