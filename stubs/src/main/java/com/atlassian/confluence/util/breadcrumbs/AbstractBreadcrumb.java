// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A breadcrumb with a title and a target; its parent is the breadcrumb above it (null for the top). */
public abstract class AbstractBreadcrumb implements Breadcrumb {

    private final String title;
    private final String target;

    protected AbstractBreadcrumb(String title, String target) {
        this.title = title;
        this.target = target;
    }

    protected abstract Breadcrumb getParent();

    public String getTitle() {
        return title;
    }

    public String getTarget() {
        return target;
    }

    public String getDisplayTitle() {
        return I18nResolver.lookup(title);
    }

    public List<Breadcrumb> getBreadcrumbsTrail() {
        List<Breadcrumb> trail = new ArrayList<Breadcrumb>();
        Breadcrumb crumb = this;
        while (crumb != null) {
            trail.add(crumb);
            crumb = crumb instanceof AbstractBreadcrumb ? ((AbstractBreadcrumb) crumb).getParent() : null;
        }
        Collections.reverse(trail);
        return trail;
    }
}
