/*
 * A single shared breadcrumb that links to /browsepeople.action, is labelled by the
 * people.directory.name text key and has the dashboard as its parent. It holds no per-request
 * state, so one instance serves all trails through getInstance.
 */
package net.renveno.confluence.skin.core.breadcrumbs;

import com.atlassian.confluence.util.breadcrumbs.AbstractBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.DashboardBreadcrumb;

/**
 * Breadcrumb for the people directory
 */
public class PeopleDirectoryBreadcrumb extends AbstractBreadcrumb {

	private static final PeopleDirectoryBreadcrumb INSTANCE = new PeopleDirectoryBreadcrumb();

	private PeopleDirectoryBreadcrumb() {
		super("people.directory.name", "/browsepeople.action");
	}

	@Override
	public Breadcrumb getParent() {
		return DashboardBreadcrumb.getInstance();
	}

	public static PeopleDirectoryBreadcrumb getInstance() {
		return INSTANCE;
	}

}
