/*
 * Manages page aliases across the whole site: it loads one alias into the edit form, saves or
 * removes an alias, and reports success as JSON. Request parameters fill contentId, alias and id
 * through the ParameterSafe setters. validate adds field errors when the page is missing or when
 * the alias is blank, contains a space or slash, or is not unique. doUpdateAlias and doRemoveAlias
 * call AliasService and put "ok" into the map that getBean returns. getAliases loads every alias
 * lazily and keeps them in the aliases list.
 */
package net.renveno.confluence.skin.core.alias;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.renveno.confluence.skin.core.alias.dao.AliasEntity;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class ConfigureAliasesAction extends ReadonlyAwareAction implements Beanable {

	public Long contentId;
	public String alias;
	/**
	 * Defaults to 0, not null, so only an explicit null from setId makes updateAlias skip its
	 * lookup and doRemoveAlias return ERROR.
	 */
	public Long id = 0l;
	public List<AliasEntity> aliases = new ArrayList<AliasEntity>();
	/**
	 * The JSON payload returned by getBean; it stays empty unless a save or removal succeeds, and
	 * then it holds result=ok.
	 */
	private final HashMap<String, String> jsonResult = new HashMap<>();
	private PageManager pageManager;
	private SettingsManager settingsManager;
	private AliasService aliasService;

	public String configure() throws Exception {
		return super.execute();
	}

	@ParameterSafe
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@ParameterSafe
	public void setId(Long id) {
		this.id = id;
	}

	@ParameterSafe
	public void setContentId(Long contentId) {
		this.contentId = contentId;
	}

	/**
	 * Prefills the form: when id names a stored alias, its text, page id and ID replace the
	 * fields; an unknown id leaves the submitted values as they were. It returns SUCCESS either
	 * way.
	 */
	public String updateAlias() {
		if (id != null) {
			final AliasEntity aliasEntry = aliasService.getAlias(id);
			if (aliasEntry != null) {
				alias = aliasEntry.getAlias();
				contentId = aliasEntry.getContentId();
				// getID returns an int, which is widened here to fit the Long field.
				id = (long) aliasEntry.getID();
			}
		}

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doUpdateAlias() {
		// Saving needs both an existing page and a logged-in user; otherwise the result is ERROR
		// and jsonResult stays empty. id is passed to setAlias as given.
		final AbstractPage abstractPage = pageManager.getAbstractPage(contentId);
		final User currentUser = this.getRemoteUser();

		if (abstractPage != null && currentUser != null) {
			aliasService.setAlias(id, abstractPage, alias);
			jsonResult.put("result", "ok");
			return SUCCESS;
		}

		return ERROR;
	}

	@RequireSecurityToken(true)
	public String doRemoveAlias() {
		// Removal depends only on id being non-null; no page or user check is made here.
		if (id != null) {
			aliasService.removeAlias(id);
			jsonResult.put("result", "ok");
			return SUCCESS;
		}

		return ERROR;
	}

	@Override
	public void validate() {
		// A null contentId and one that names no page produce the same field error under the same
		// key.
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
			// For example, "my page" or "team/docs" is rejected, and the uniqueness check below
			// still runs, so one alias can collect both errors.
			if (alias.contains(" ") || alias.contains("/")) {
				this.addFieldError("alias-alias",
						this.getText("net.renveno.confluence.skin.core.alias.dialog.alias.error.invalid"));
			}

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
		// An empty list triggers a fetch of all aliases, and later calls return the cached list;
		// if the service returns none, each call fetches again.
		if (aliases.isEmpty()) {
			final AliasEntity[] aliasesArray = aliasService.getAliases();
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

	/**
	 * Uses the PageManager passed in, not the injected field, to build JSON for the page named by
	 * contentId.
	 */
	public String getWikiPageAsJson(PageManager pageManager) {
		return ThemeUtils.getWikiPageAsJson(pageManager, contentId);
	}

	public String getAlias() {
		return alias;
	}

	public Long getContentId() {
		return contentId;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Gives the entity's ID, or 0 for a null entity, so callers need no null check of their own.
	 */
	public int getId(AliasEntity aliasEntity) {
		if (aliasEntity != null) {
			return aliasEntity.getID();
		}

		return 0;
	}
}
