/*
 * User breadcrumb whose getParent returns the shared people-directory crumb, so a profile trail
 * runs dashboard, people, user. Its constructor is package-private and is called from
 * BreadcrumbGenerator.
 */
package net.renveno.confluence.skin.core.breadcrumbs;

import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.UserBreadcrumb;
import com.atlassian.user.User;

/**
 * Breadcrumb for a user profile location
 */
public class UserProfileBreadcumb extends UserBreadcrumb {
	UserProfileBreadcumb(User user) {
		super(user);
	}

	@Override
	protected Breadcrumb getParent() {
		return PeopleDirectoryBreadcrumb.getInstance();
	}
}
