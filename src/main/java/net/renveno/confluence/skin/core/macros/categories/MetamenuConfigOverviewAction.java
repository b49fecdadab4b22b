/*
 * Manages the list of menus in the settings. execute shows the overview page only when the theme
 * license is valid and read-only mode is off; doUpdateMenu creates or renames a menu; doRemoveMenu
 * deletes a menu together with its root entry in each language. Changes go through the
 * MenuConfigSettings that getConfig fetches once, and are written back with saveMenuConfig.
 * Replies go out as a JSON map through getBean.
 */
package net.renveno.confluence.skin.core.macros.categories;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.languages.Language;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class MetamenuConfigOverviewAction extends ReadonlyAwareAction implements Beanable {

	private final HashMap<String, String> jsonResult = new HashMap<String, String>();

	/**
	 * Starts as a new unique id, so a create form posted without an identifier gets a fresh one,
	 * and doUpdateMenu adds a new menu under it.
	 */
	private String identifier = ThemeUtils.generateUniqueId();

	private String title;

	private GuThemeHelper guThemeHelper;

	private MenuManager menuManager;
	
	private MenuConfigSettings config = null;

	public MetamenuConfigOverviewAction() {
	}

	@Override
	public String execute() throws Exception {

		// The license check comes before the read-only check, so an expired license wins when both
		// apply.
		if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
			return "themelicenseexpired";
		}
		
		if (isReadOnlyModeEnabled()) {
			return "readonly";
		}

		return SUCCESS;
	}

	public List<Menu> getMenus() {
		return this.getConfig().getMenus();
	}

	public Boolean isEnabled() {
		return menuManager.isEnabled();
	}

	public GuThemeHelper getGuThemeHelper() {
		return this.guThemeHelper;
	}

	@Override
	public Object getBean() {
		return jsonResult;
	}

	public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
		this.guThemeHelper = guThemeHelper;
	}

	@RequireSecurityToken(true)
	public String doRemoveMenu() {
		if (StringUtils.isNotBlank(identifier)) {
			List<Menu> menus = getConfig().getMenus();
			List<Menu> removeItems = new ArrayList<Menu>();
			List<Language> languages = languageManager.getLanguages();
			for (Menu menu : menus) {
				// Matching menus are only collected here and removed after the loop, because
				// removing from menus while iterating over it would throw
				// ConcurrentModificationException. For each match, the root of every installed
				// language is deleted.
				if (identifier.equals(menu.getId())) {
					removeItems.add(menu);

					for (Language language : languages) {
						String lang = language.getLocale().toString();
						CategoryItem root = menuManager.getRoot(getConfig(), lang, identifier);
						menuManager.delete(root);
					}
				}
			}
			if (removeItems.isEmpty()) {
				addActionMessage(getText("bv.menu.error.remove"));
			} else {
				getConfig().getMenus().removeAll(removeItems);
				menuManager.saveMenuConfig(getConfig());
				addActionMessage(getText("bv.menu.success.remove"));
			}
		}

		// result is ok whether or not a menu was removed; the outcome is carried only by the
		// action message.
		jsonResult.put("result", "ok");
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();

		// A blank title is reported on the menu-title field.
		if (StringUtils.isBlank(title)) {
			addFieldError("menu-title", getText("bv.menu.error.no_title"));
		}
	}

	public String updateMenu() throws Exception {
		Menu menu = menuManager.getMenu(getConfig(), identifier);
		if (menu != null) {
			// An unknown identifier leaves title unset, and a later doUpdateMenu adds a menu under
			// that id.
			title = menu.getTitle();
		}
		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doUpdateMenu() throws Exception {
		Menu menu = menuManager.getMenu(getConfig(), identifier);

		// An existing menu is only renamed; otherwise a menu with this id and title is appended to
		// the list before the save.
		if (menu != null) {
			menu.setTitle(title);
		} else {
			menu = new Menu();
			menu.setId(identifier);
			menu.setTitle(title);
			getConfig().getMenus().add(menu);
		}

		menuManager.saveMenuConfig(getConfig());

		jsonResult.put("result", "ok");
		return SUCCESS;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	@ParameterSafe
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getTitle() {
		return this.title;
	}

	@ParameterSafe
	public void setTitle(String title) {
		this.title = title;
	}

	public MenuManager getMenuManager() {
		return this.menuManager;
	}

	public void setMenuManager(MenuManager menuManager) {
		this.menuManager = menuManager;
	}

	public MenuConfigSettings getConfig() {
		if (config == null) {
			this.config = menuManager.getConfig();
		}
		return this.config;
	}

	public Boolean isNoMenuDefined() {
		return menuManager.isNoMenuDefined();
	}
	
}
