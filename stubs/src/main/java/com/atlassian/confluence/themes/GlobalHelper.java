// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SimpleBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceBreadcrumb;

import java.util.ArrayList;
import java.util.List;

/** What the templates of a screen know about where it is: the space and the page shown. */
public class GlobalHelper {
    private final Space space;
    private final AbstractPage page;

    /** Either may be null (a screen outside a space, or not showing a page). */
    public GlobalHelper(Space space, AbstractPage page) {
        this.space = space != null || page == null ? space : page.getSpace();
        this.page = page;
    }

    public Space getSpace() {
        return space;
    }

    public AbstractPage getPage() {
        return page;
    }

    /** A new list: the space, the page's ancestors, the page. */
    public List<Breadcrumb> getBreadcrumbs() {
        List<Breadcrumb> breadcrumbs = new ArrayList<>();
        if (space != null) {
            breadcrumbs.add(new SpaceBreadcrumb(space));
        }
        if (page instanceof Page) {
            for (Page ancestor : ((Page) page).getAncestors()) {
                breadcrumbs.add(new SimpleBreadcrumb(ancestor.getTitle(), ancestor.getUrlPath()));
            }
        }
        if (page != null) {
            breadcrumbs.add(new SimpleBreadcrumb(page.getTitle(), page.getUrlPath()));
        }
        return breadcrumbs;
    }
}
