/*
 * Breadcrumb for a space's recent blog posts, linking to viewrecentblogposts with the URL-encoded
 * space key and labelled by list.element.blogpost. getParent builds a new SpaceBreadcrumb for the
 * same space on each call. A null space fails in the constructor at getKey.
 */
package net.renveno.confluence.skin.core.breadcrumbs;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.breadcrumbs.AbstractBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceBreadcrumb;

public class RecentBlogPostBreadcrumb extends AbstractBreadcrumb {
	private final Space space;

	public RecentBlogPostBreadcrumb(Space space) {
		super("list.element.blogpost", "/pages/viewrecentblogposts.action?key=" + GeneralUtil.urlEncode(space.getKey()));
		this.space = space;
	}

	@Override
	protected Breadcrumb getParent() {
		return new SpaceBreadcrumb(space);
	}
}
