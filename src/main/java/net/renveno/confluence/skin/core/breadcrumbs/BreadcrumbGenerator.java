/*
 * Builds the breadcrumb trail for a screen. The trail starts with the dashboard and the current
 * space, then adds the theme helper's own trail minus its first entry. Next come a crumb for blog
 * lists, page lists or space actions, and people-directory and profile crumbs for user actions.
 * Last, it may add a crumb named after the action or the title. The space comes from the action
 * when it is SpaceAware, or else from the helper.
 */
package net.renveno.confluence.skin.core.breadcrumbs;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.actions.RecentBlogPostsAction;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.atlassian.confluence.spaces.actions.SpaceAdministrative;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.confluence.user.actions.AbstractUsersAction;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.DashboardBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SimpleBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceBreadcrumb;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BreadcrumbGenerator {

	@SuppressWarnings("unchecked")
	public static List<Breadcrumb> getBreadcrumbs(GlobalHelper themeHelper, ConfluenceActionSupport action, String title) {
		final List<Breadcrumb> breadcrumbs = new ArrayList<Breadcrumb>();
		// Computed once, before the helper's list is shortened below.
		Boolean hasBreadcrumbs = themeHelper != null && themeHelper.getBreadcrumbs() != null && !themeHelper.getBreadcrumbs().isEmpty();
		breadcrumbs.add(DashboardBreadcrumb.getInstance());

		Space space = getSpace(action, themeHelper);
		if (space != null) {
			breadcrumbs.add(new SpaceBreadcrumb(space));
		}

		// add the themeHelper breadcrumbs without the first one
		if (hasBreadcrumbs) {
			// The helper trail is copied only when the helper also has a current page; remove(0)
			// acts on the list the helper returned, since no copy is made here.
			if (themeHelper != null && themeHelper.getPage() != null && themeHelper.getPage() != null) {
				final List<Breadcrumb> originalBreadcrumbs = themeHelper.getBreadcrumbs();
				originalBreadcrumbs.remove(0);
				breadcrumbs.addAll(originalBreadcrumbs);
			}
		}

		boolean addActionBreadcrumb = false; 

		// The first matching branch wins, and only the space-action branch forces a final action
		// crumb; page-list actions are recognised by a class-name substring.
		if (space != null && action instanceof RecentBlogPostsAction) {
			breadcrumbs.add(new RecentBlogPostBreadcrumb(space));
		} else if (space != null && action.getClass().getName().contains("PagesCollectorAction")) {
			breadcrumbs.add(new SpacePagesBreadcrumb(space));
		} else if (space != null && (action instanceof AbstractSpaceAdminAction || action instanceof SpaceAware || action instanceof SpaceAdministrative)) {
			breadcrumbs.add(new SpaceAdminBreadcrumb(space));
			addActionBreadcrumb = true;
		}

		if ((action instanceof AbstractUsersAction)) {
			breadcrumbs.add(PeopleDirectoryBreadcrumb.getInstance());
			breadcrumbs.add(new UserProfileBreadcumb(((AbstractUsersAction) action).getUser()));
		} else if (action instanceof AbstractUserProfileAction) {
			breadcrumbs.add(PeopleDirectoryBreadcrumb.getInstance());
			breadcrumbs.add(new UserProfileBreadcumb(((AbstractUserProfileAction) action).getUser()));
		}

		// && binds tighter than ||, so space actions always get a final crumb, and others get one
		// only with fewer than 3 crumbs on a non-ViewPageAction. For example, dashboard+space (2)
		// adds one, while dashboard+space+blog list (3) does not.
		if (addActionBreadcrumb || breadcrumbs.size() < 3 && !(action instanceof ViewPageAction)) {
			final String actionName = getActionName(action);
			if (StringUtils.isNotEmpty(actionName)) {
				breadcrumbs.add(new SimpleBreadcrumb(actionName, ""));
			} else if (StringUtils.isNotBlank(title)) {
				breadcrumbs.add(new SimpleBreadcrumb(title, ""));
			}
		}

		return breadcrumbs;
	}

	private static String getActionName(ConfluenceActionSupport action) {
		// Looks up "<class name>.action.name"; a result equal to the key is treated as having no
		// translation and yields null, so the title is used instead.
		final String key = action.getClass().getName() + ".action.name";
		String actionName = ConfluenceActionSupport.getTextStatic(key);
		if (!key.equals(actionName)) {
			return actionName;
		}

		return null;
	}

	private static Space getSpace(ConfluenceActionSupport action, GlobalHelper themeHelper) {
		Space space = null;
		if (action instanceof SpaceAware) {
			space = ((SpaceAware) action).getSpace();
		}

		// Falls back to the helper's space when the action is not SpaceAware or has no space.
		if (space == null && themeHelper != null) {
			space = themeHelper.getSpace();
		}

		return space;
	}
}
