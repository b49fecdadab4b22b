/*
 * Serves the menu tree editor, answering as JSON through getBean: execute lists one root per
 * installed language, default locale first, for the menu chosen by identifier, and doReorder moves
 * entries under a new parent. Selecting an entry takes two requests. execute stores the entry id
 * in the HTTP session and returns "reload"; validate on the next request, posted without
 * entryIdentifier, takes the id back out and switches to that entry's menu and language. validate
 * also resolves the menu and records an error when identifier matches none.
 */
package net.renveno.confluence.skin.core.macros.categories;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.Language;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class MetaMenuTreeAction extends ConfluenceActionSupport implements Beanable {

	/**
	 * Result returned once an entry id is in the session, so the page loads again without
	 * entryIdentifier.
	 */
	private final static String RELOAD = "reload";

	private final HashMap<String, Object> jsonResult = new HashMap<String, Object>();

	private GuThemeHelper guThemeHelper;

	private MenuManager menuManager;

	private String identifier;

	private String entryIdentifier;

	private String selectedEntryIdentifier;

	private String childrenIds;

	private String openedLanguage;

	private String warningMessageHtml;

	private Menu menu;

	/**
	 * Filled by execute: the default-locale tree comes first, then one root for each other
	 * language in the order languageManager returns them.
	 */
	private List<CategoryItem> roots = new ArrayList<CategoryItem>();

	private MenuConfigSettings config = null;

	public MetaMenuTreeAction() {
	}

	@Override
	public Object getBean() {
		return jsonResult;
	}

	public String execute() throws Exception {

		// An invalid license ends the request before any menu data is read.
		if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
			return "themelicenseexpired";
		}

		MenuConfigSettings config = getConfig();

		if (StringUtils.isNotBlank(entryIdentifier)) {
			CategoryItem node = menuManager.getNode(config, entryIdentifier);

			if (node != null) {
				identifier = node.getMenuIdent();
				openedLanguage = node.getLocaleString();
				// Only the id goes into the session; validate reads and removes it on the next
				// request, so the selection is applied once.
				getSession().put("net.renveno.confluence.skin.core.theme.menu.selected.entry", entryIdentifier);
				return RELOAD;
			}
		}

		String defaultLocale = ThemeUtils.getGlobalDefaultLocaleFromSettings(settingsManager.getGlobalSettings(),
				languageManager);
		CategoryItem defaultLanguageTree = menuManager.getRoot(config, defaultLocale, identifier);
		this.roots.add(defaultLanguageTree);

		// A language that is already set, from the request or from the remembered entry in
		// validate, wins over the default locale.
		if (StringUtils.isBlank(openedLanguage)) {
			openedLanguage = defaultLocale;
		}

		// Only the default tree is checked for emptiness, and the warning names its display value.
		if (defaultLanguageTree.getChilds(config).isEmpty()) {
			this.warningMessageHtml = getText("net.renveno.confluence.skin.core.menu.error.defaultempty",
					new String[] { defaultLanguageTree.getDisplayValue() });
		}

		for (Language language : languageManager.getLanguages()) {
			// Skipping the default locale here keeps its root from appearing twice in roots.
			if (!defaultLocale.equals(language.getLocale().toString())) {
				this.roots.add(menuManager.getRoot(config, language.getLocale().toString(), identifier));
			}
		}

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doReorder() {

		MenuConfigSettings localConfig = menuManager.getConfig();
		CategoryItem newParent = menuManager.getNode(localConfig, entryIdentifier);
		if (newParent != null) {
			// childrenIds is a comma-separated list and must be set when the parent exists.
			// Example: "a,,b" splits into a, an empty string and b, and the empty one is skipped.
			String[] childrenIdsArray = childrenIds.split(",");
			for (String childrenId : childrenIdsArray) {
				if (StringUtils.isNotBlank(childrenId)) {
					CategoryItem child = menuManager.getNode(localConfig, childrenId);
					// an unknown or deleted entry is skipped
					if (child == null) {
						continue;
					}
					// The child's id is first taken out of its old parent's entry in the config
					// tree, then setParent attaches the child to newParent; this relies on the old
					// parent still resolving.
					localConfig.getTree().get(child.getParent(localConfig).getId()).remove(childrenId);
					child.setParent(localConfig, newParent);
					// A child moved into another language's tree takes on that tree's locale.
					if (!StringUtils.equals(child.getLocaleString(), newParent.getLocaleString())) {
						child.setLocaleString(localConfig, newParent.getLocaleString());
					}
					menuManager.saveNode(localConfig, child);
				}
			}
			jsonResult.put("result", "ok");
		} else {
			// An unknown target parent changes nothing and answers result error with INPUT.
			jsonResult.put("result", "error");
			return INPUT;
		}

		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();

		MenuConfigSettings localConfig = menuManager.getConfig();
		// The session value takes effect only when no entry was posted, and it is removed even if
		// its node no longer exists.
		if (StringUtils.isEmpty(entryIdentifier)
				&& getSession().containsKey("net.renveno.confluence.skin.core.theme.menu.selected.entry")) {
			selectedEntryIdentifier = (String) getSession()
					.get("net.renveno.confluence.skin.core.theme.menu.selected.entry");
			getSession().remove("net.renveno.confluence.skin.core.theme.menu.selected.entry");

			CategoryItem node = menuManager.getNode(localConfig, selectedEntryIdentifier);

			if (node != null) {
				identifier = node.getMenuIdent();
				openedLanguage = node.getLocaleString();
			}
		}

		// identifier may have just been replaced from the remembered entry, so the menu lookup has
		// to come after that step.
		menu = menuManager.getMenu(localConfig, identifier);
		if (menu == null) {
			addActionError(getText("net.renveno.confluence.skin.core.categories.error.nomenu"));
		}
	}

	public GuThemeHelper getGuThemeHelper() {
		return this.guThemeHelper;
	}

	public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
		this.guThemeHelper = guThemeHelper;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	@ParameterSafe
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Menu getMenu() {
		return this.menu;
	}

	@ParameterSafe
	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public List<CategoryItem> getRoots() {
		return this.roots;
	}

	@ParameterSafe
	public void setRoots(List<CategoryItem> roots) {
		this.roots = roots;
	}

	public String getEntryIdentifier() {
		return this.entryIdentifier;
	}

	@ParameterSafe
	public void setEntryIdentifier(String entryIdentifier) {
		this.entryIdentifier = entryIdentifier;
	}

	public String getOpenedLanguage() {
		return this.openedLanguage;
	}

	@ParameterSafe
	public void setOpenedLanguage(String openedLanguage) {
		this.openedLanguage = openedLanguage;
	}

	public String getChildrenIds() {
		return this.childrenIds;
	}

	@ParameterSafe
	public void setChildrenIds(String childrenIds) {
		this.childrenIds = childrenIds;
	}

	public String getWarningMessageHtml() {
		return this.warningMessageHtml;
	}

	@ParameterSafe
	public void setWarningMessageHtml(String warningMessageHtml) {
		this.warningMessageHtml = warningMessageHtml;
	}

	public MenuManager getMenuManager() {
		return this.menuManager;
	}

	public void setMenuManager(MenuManager menuManager) {
		this.menuManager = menuManager;
	}

	public String getSelectedEntryIdentifier() {
		return this.selectedEntryIdentifier;
	}

	@ParameterSafe
	public void setSelectedEntryIdentifier(String selectedEntryIdentifier) {
		this.selectedEntryIdentifier = selectedEntryIdentifier;
	}

	public MenuConfigSettings getConfig() {
		// Fetched once and reused, so execute and the getters work on one settings object.
		if (config == null) {
			this.config = menuManager.getConfig();
		}
		return this.config;
	}

	public Boolean isNoMenuDefined() {
		return menuManager.isNoMenuDefined();
	}
}
