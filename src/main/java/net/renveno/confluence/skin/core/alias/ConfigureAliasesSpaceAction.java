/*
 * Space-scoped alias administration: the same edit, save, remove and validate flow as the global
 * action, but with the current space's key checked against the aliases it loads, saves or removes.
 * configure preselects the first alias of the page given by contentId, and getAliases lists only
 * this space's aliases. Access needs the space, view permission on it, and the SETSPACEPERMISSIONS
 * permission checked in isPermitted. The breadcrumb places the screen under space administration.
 * Outcomes are reported through the jsonResult map that getBean returns.
 */
package net.renveno.confluence.skin.core.alias;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.alias.dao.AliasEntity;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class ConfigureAliasesSpaceAction extends AbstractSpaceAction implements SpaceAware, BreadcrumbAware, Beanable {

	private PageManager pageManager;
	@SuppressWarnings("unused")
	private GuThemeHelper guThemeHelper;
	private SettingsManager settingsManager;
	private AliasService aliasService;
	private Long contentId;
	public String alias;
	/**
	 * Defaults to 0, so configure and updateAlias leave it at 0 when no alias is found.
	 */
	public Long id = 0l;
	public List<AliasEntity> aliases = new ArrayList<>();
	/**
	 * Holds result=ok only after a successful save or removal; getBean returns it as the response.
	 */
	private final HashMap<String, String> jsonResult = new HashMap<>();

	/**
	 * When contentId names a page with aliases, id becomes the first alias's ID so the form opens
	 * on it; otherwise id keeps its current value, which is 0 unless the request set it.
	 */
	public String configure() {

		if (contentId != null) {
			final AbstractPage abstractPage = pageManager.getAbstractPage(contentId);
			if (abstractPage != null) {
				final AliasEntity[] aliasesPage = aliasService.getAliases(abstractPage);
				if (aliasesPage.length > 0) {
					id = (long) aliasesPage[0].getID();
				}
			}
		}

		return SUCCESS;
	}

	public String updateAlias() {
		if (id != null) {
			final AliasEntity aliasEntry = aliasService.getAlias(id);
			// Only an alias of this space is loaded; for example, id 7 stored for space DOC is
			// ignored while editing space TEAM, and the submitted fields are kept.
			if (aliasEntry != null && space.getKey().equals(aliasEntry.getSpaceKey())) {
				alias = aliasEntry.getAlias();
				contentId = aliasEntry.getContentId();
				id = (long) aliasEntry.getID();
			}
		}

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doUpdateAlias() {
		// Besides the space checks below, ERROR is returned with an empty jsonResult when the page
		// does not exist or no user is logged in.
		final AbstractPage abstractPage = pageManager.getAbstractPage(contentId);
		final User currentUser = this.getRemoteUser();
		// A null entry means id names no stored alias, and then only the page's space is checked.
		final AliasEntity aliasEntry = aliasService.getAlias(id);

		// The page and an existing alias must both belong to this space.
		if (abstractPage != null && currentUser != null && space.getKey().equals(abstractPage.getSpaceKey())
				&& (aliasEntry == null || space.getKey().equals(aliasEntry.getSpaceKey()))) {
			aliasService.setAlias(id, abstractPage, alias);
			jsonResult.put("result", "ok");
			return SUCCESS;
		}

		return ERROR;
	}

	@RequireSecurityToken(true)
	public String doRemoveAlias() {
		final AliasEntity aliasEntry = aliasService.getAlias(id);
		// An id with no stored alias still reaches removeAlias; an alias belonging to another
		// space gives ERROR.
		if (id != null && (aliasEntry == null || space.getKey().equals(aliasEntry.getSpaceKey()))) {
			aliasService.removeAlias(id);
			jsonResult.put("result", "ok");
			return SUCCESS;
		}

		return ERROR;
	}

	@Override
	public void validate() {
		// These checks match the global action; the page is not required here to be in this space,
		// as doUpdateAlias enforces that.
		if (contentId != null) {
			final AbstractPage abstractPage = pageManager.getAbstractPage(contentId);
			if (abstractPage == null) {
				this.addFieldError("alias-contentId",
						this.getText("net.renveno.confluence.skin.core.alias.dialog.contentId.error.invalid"));
			}
		} else {
			this.addFieldError("alias-contentId",
					this.getText("net.renveno.confluence.skin.core.alias.dialog.contentId.error.invalid"));
		}

		if (StringUtils.isNotBlank(alias)) {
			if (alias.contains(" ") || alias.contains("/")) {
				this.addFieldError("alias-alias",
						this.getText("net.renveno.confluence.skin.core.alias.dialog.alias.error.invalid"));
			}

			// Uniqueness is decided by the service from id and text only; no space key is passed.
			if (!aliasService.isAliasUnique(id, alias)) {
				this.addFieldError("alias-alias",
						this.getText("net.renveno.confluence.skin.core.alias.dialog.alias.error.exists"));
			}
		} else {
			this.addFieldError("alias-alias",
					this.getText("net.renveno.confluence.skin.core.alias.dialog.alias.error.missing"));
		}
	}

	@Override
	public Object getBean() {
		return jsonResult;
	}

	public List<AliasEntity> getAliases() {
		if (aliases.isEmpty()) {
			// Fetches only the aliases of getSpace() and caches them once the list is non-empty.
			final AliasEntity[] aliasesArray = aliasService.getAliases(getSpace());
			if (aliasesArray != null) {
				aliases.addAll(Arrays.asList(aliasesArray));
			}
		}

		return aliases;
	}

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setAliasService(AliasService aliasService) {
		this.aliasService = aliasService;
	}

	public String getWikiPageAsJson(PageManager pageManager) {
		return ThemeUtils.getWikiPageAsJson(pageManager, contentId);
	}

	public int getId(AliasEntity aliasEntity) {
		if (aliasEntity != null) {
			return aliasEntity.getID();
		}

		return 0;
	}

	/**
	 * With isViewPermissionRequired, this requires a resolved space the user can view.
	 */
	public boolean isSpaceRequired() {
		return true;
	}

	public boolean isViewPermissionRequired() {
		return true;
	}

	/**
	 * Access also requires the SETSPACEPERMISSIONS permission on this space for the remote user.
	 */
	public boolean isPermitted() {
		return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", this.space, getRemoteUser());
	}

	/**
	 * Puts this screen under the space administration trail of the current space.
	 */
	public Breadcrumb getBreadcrumb() {
		return new SpaceAdminActionBreadcrumb(this, space);
	}

	public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
		this.guThemeHelper = guThemeHelper;
	}

	public Long getId() {
		return id;
	}

	@ParameterSafe
	public void setContentId(Long contentId) {
		this.contentId = contentId;
	}

	@ParameterSafe
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@ParameterSafe
	public void setId(Long id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public Long getContentId() {
		return contentId;
	}
}
