/*
 * Backs the form for creating, editing and deleting one entry of a category menu, and answers
 * posted edits as JSON through getBean. newMenuEntry and updatMenuEntry fill the form fields: the
 * first starts from a parent id and hands out a fresh entry id, the second loads a stored node.
 * validate checks a posted form and resolves the menu, the parent and the category type that
 * doUpdatMenuEntry then writes into a new or existing node. Lookups go through MenuManager with
 * the MenuConfigSettings that getConfig fetches once and reuses; updatMenuEntry uses its own local
 * config instead.
 */
package net.renveno.confluence.skin.core.macros.categories;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.HashMap;

import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class MetaMenuEntryAction extends ConfluenceActionSupport implements Beanable {

	/**
	 * Node being saved or removed by doUpdatMenuEntry or doRemoveMenuEntry, or loaded by
	 * updatMenuEntry.
	 */
	private CategoryItem currentNode;

	/**
	 * Set from parentIdentifier in validate or from entryIdentifier in newMenuEntry;
	 * doUpdatMenuEntry dereferences it without a null check, so it relies on validate having found
	 * it.
	 */
	private CategoryItem parent;

	private SpaceManager spaceManager;

	private MenuManager menuManager;

	private String identifier;

	private String entryIdentifier;

	private String parentIdentifier;

	private String language;

	private String displayValue;

	/**
	 * Starts as "#", so a LINK entry passes the blank-link check unless the form posts a blank
	 * value.
	 */
	private String link = "#";

	private String spaceKey;

	private String target;

	private Long contentId;

	private String mouseOver;

	private String restrictedGroups;

	private String invalidGroups;

	private Menu menu;

	/**
	 * Defaults to GROUP; validate replaces it with the value parsed from type, and updatMenuEntry
	 * with the stored node's type.
	 */
	private CategoryType categoryType = CategoryType.GROUP;

	/**
	 * String form of the category that the form posts; validate converts it only after checking it
	 * against the four known names.
	 */
	private String type = categoryType.toString();

	/**
	 * Response map exposed by getBean; it stays empty unless doUpdatMenuEntry or doRemoveMenuEntry
	 * succeeds.
	 */
	private final HashMap<String, Object> jsonResult = new HashMap<String, Object>();

	/**
	 * Filled on the first getConfig call, so later lookups in the same request see the same
	 * settings object.
	 */
	private MenuConfigSettings config = null;

	public MetaMenuEntryAction() {
	}

	@Override
	public String execute() throws Exception {
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();

		// Each failed lookup is only recorded as an error, so one validate pass reports every
		// problem instead of stopping at the first.
		menu = menuManager.getMenu(getConfig(), identifier);
		if (menu == null) {
			addActionError(getText("net.renveno.confluence.skin.core.menu.error.nomenu"));
		}

		parent = menuManager.getNode(getConfig(), parentIdentifier);
		if (parent == null) {
			addActionError(getText("net.renveno.confluence.skin.core.menu.error.parent"));
		}

		// Checking the four names first keeps CategoryType.valueOf from being called with an
		// unknown string such as "FOLDER", which would throw IllegalArgumentException.
		if (!"LINK".equals(type) && !"SPACE".equals(type) && !"GROUP".equals(type) && !"PAGE".equals(type)) {
			addFieldError("type", getText("net.renveno.confluence.skin.core.menu.error.type"));
		} else {
			categoryType = CategoryType.valueOf(type);
			// Only LINK and GROUP entries must carry their own label; PAGE and SPACE may leave it
			// blank.
			if ((CategoryType.LINK.equals(categoryType) || CategoryType.GROUP.equals(categoryType))
					&& StringUtils.isBlank(displayValue)) {
				addFieldError("displayValue", getText("net.renveno.confluence.skin.core.menu.error.displayValue"));
			}

			if (CategoryType.LINK.equals(categoryType) && StringUtils.isBlank(link)) {
				addFieldError("link", getText("net.renveno.confluence.skin.core.menu.error.link"));
			}

			if (CategoryType.SPACE.equals(categoryType) && StringUtils.isBlank(spaceKey)) {
				addFieldError("spaceKey", getText("net.renveno.confluence.skin.core.menu.error.spaceKey"));
			}

			// A PAGE entry needs a contentId that PageManager resolves to an existing page; an id
			// with no matching page fails the same way as a missing one.
			if (CategoryType.PAGE.equals(categoryType) && (contentId == null || menuManager.getPageManager().getAbstractPage(contentId) == null)) {
				addFieldError("contentId", getText("net.renveno.confluence.skin.core.menu.error.contentId"));
			}
		}

	}

	/**
	 * On the way in, entryIdentifier holds the id of the parent, which must exist (a missing one
	 * is reported as an error on the form). It is then replaced by a freshly generated id, so the
	 * form that follows posts a new entry.
	 */
	public String newMenuEntry() throws Exception {
		parent = menuManager.getNode(getConfig(), entryIdentifier);
		if (parent == null) {
			addActionError(getText("net.renveno.confluence.skin.core.menu.error.parent"));
			return SUCCESS;
		}
		// language only prefills the form; doUpdatMenuEntry takes the locale from the parent
		// again.
		parentIdentifier = parent.getId();
		language = parent.getLocaleString();
		entryIdentifier = ThemeUtils.generateUniqueId();

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doUpdatMenuEntry() throws Exception {
		// Example: newMenuEntry handed out id X. The first post of X finds no node, so a node is
		// created under parent and its id is set to X. A later post of X then updates that same
		// node.
		currentNode = menuManager.getNode(getConfig(), entryIdentifier);
		if (currentNode == null) {
			currentNode = menuManager.createNode(getConfig(), parent);
			// If entryIdentifier is blank, the id that createNode generated is kept.
			currentNode.getConfigItem().setId(StringUtils.defaultIfBlank(entryIdentifier, currentNode.getId()));
		}

		currentNode.setDescription(mouseOver);
		currentNode.setDisplayValue(displayValue);
		// The locale is always copied from the parent, whatever language the form posted, so the
		// entry belongs to its parent's language tree.
		currentNode.setLocaleString(getConfig(), parent.getLocaleString());
		currentNode.setMenuIdent(identifier);
		currentNode.setParent(getConfig(), parent);
		currentNode.setRestrictedGroups(restrictedGroups);
		currentNode.setTarget(target);
		currentNode.setType(categoryType);
		// The meaning of value depends on the type: the URL for LINK, the page id as text for
		// PAGE, the space key for SPACE, and an empty string for GROUP.
		if (CategoryType.LINK.equals(categoryType)) {
			currentNode.setValue(link);
		} else if (CategoryType.PAGE.equals(categoryType)) {
			currentNode.setValue(contentId + "");
			// contentId is then read back from the page that the stored value resolves to.
			contentId = currentNode.getPage().getId();
		} else if (CategoryType.SPACE.equals(categoryType)) {
			currentNode.setValue(spaceKey);
		} else if (CategoryType.GROUP.equals(categoryType)) {
			currentNode.setValue("");
		}
		menuManager.saveNode(getConfig(), currentNode);

		jsonResult.put("result", "ok");
		jsonResult.put("openedLanguage", currentNode.getLocaleString());
		// The reported id is the node's final id, which is the generated one when a blank
		// entryIdentifier was posted.
		jsonResult.put("entryIdentifier", currentNode.getId());
		jsonResult.put("identifier", identifier);
		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doRemoveMenuEntry() throws Exception {
		currentNode = menuManager.getNode(getConfig(), entryIdentifier);
		if (currentNode != null) {
			menuManager.delete(currentNode);
			jsonResult.put("result", "ok");
			jsonResult.put("identifier", identifier);
			jsonResult.put("entryIdentifier", entryIdentifier);
			return SUCCESS;
		}

		// An unknown entryIdentifier deletes nothing, returns INPUT and leaves the JSON map empty.
		return INPUT;
	}

	public String updatMenuEntry() throws Exception {

		MenuConfigSettings config = menuManager.getConfig();

		currentNode = menuManager.getNode(config, entryIdentifier);
		if (currentNode != null) {
			// getParent is dereferenced directly, so the loaded node is expected to have a parent.
			parentIdentifier = currentNode.getParent(config).getId();
			language = currentNode.getLocaleString();
			target = currentNode.getTarget();
			categoryType = currentNode.getType();
			type = categoryType.toString();
			displayValue = currentNode.getConfigItem().getDisplayValue();
			mouseOver = currentNode.getDescription();
			restrictedGroups = currentNode.getRestrictedGroups();
			invalidGroups = menuManager.getInvalidGroups(currentNode);

			if (CategoryType.LINK.equals(categoryType)) {
				link = currentNode.getValue();
			} else if (CategoryType.PAGE.equals(categoryType)) {
				AbstractPage page = currentNode.getPage();
				if (page != null) {
					contentId = page.getId();
					// A label equal to the page title is cleared, so the form shows an empty label
					// field. Example: a page titled Home whose entry shows Home ends with
					// displayValue null.
					if (page.getTitle().equals(displayValue)) {
						displayValue = null;
					}
				}
			} else if (CategoryType.SPACE.equals(categoryType)) {
				spaceKey = currentNode.getValue();
				Space space = menuManager.getSpaceManager().getSpace(spaceKey);
				// The same clearing applies to a SPACE entry whose label equals the space's
				// display title; a missing space leaves the label as it is.
				if (space != null && space.getDisplayTitle().equals(displayValue)) {
					displayValue = null;
				}
			}
		}
		return SUCCESS;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	@ParameterSafe
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getEntryIdentifier() {
		return this.entryIdentifier;
	}

	@ParameterSafe
	public void setEntryIdentifier(String entryIdentifier) {
		this.entryIdentifier = entryIdentifier;
	}

	public String getType() {
		return this.type;
	}

	@ParameterSafe
	public void setType(String type) {
		this.type = type;
	}

	public String getParentIdentifier() {
		return this.parentIdentifier;
	}

	@ParameterSafe
	public void setParentIdentifier(String parentIdentifier) {
		this.parentIdentifier = parentIdentifier;
	}

	public String getLanguage() {
		return this.language;
	}

	@ParameterSafe
	public void setLanguage(String language) {
		this.language = language;
	}

	public String getDisplayValue() {
		return this.displayValue;
	}

	@ParameterSafe
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public SpaceManager getSpaceManager() {
		return this.spaceManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public String getLink() {
		return this.link;
	}

	@ParameterSafe
	public void setLink(String link) {
		this.link = link;
	}

	public String getSpaceKey() {
		return this.spaceKey;
	}

	@ParameterSafe
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public Menu getMenu() {
		return this.menu;
	}

	@ParameterSafe
	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public String getTarget() {
		return this.target;
	}

	@ParameterSafe
	public void setTarget(String target) {
		this.target = target;
	}

	public String getMouseOver() {
		return this.mouseOver;
	}

	@ParameterSafe
	public void setMouseOver(String mouseOver) {
		this.mouseOver = mouseOver;
	}

	/**
	 * Passes the current contentId to ThemeUtils, that is, the page posted in the form or loaded
	 * by updatMenuEntry.
	 */
	public String getWikiPageAsJson(PageManager pageManager) {
		return ThemeUtils.getWikiPageAsJson(pageManager, contentId);
	}

	public String getGroupsAsJson() {
		return ThemeUtils.getGroupsAsJson(restrictedGroups);
	}

	/**
	 * Builds a JSON array with at most one object. It returns "[]" when spaceKey is blank or names
	 * no space; otherwise, for a space with id 42 and title Team, it returns [{ "id": 42, "name":
	 * "Team" }].
	 */
	public String getSpaceKeyAsJson() {
		StringBuilder json = new StringBuilder();
		json.append("[");
		if (StringUtils.isNotBlank(spaceKey)) {
			Space space = spaceManager.getSpace(spaceKey);
			if (space != null) {
				// escape the title so it stays a valid JSON string
				String title = String.valueOf(space.getDisplayTitle()).replace("\\", "\\\\").replace("\"", "\\\"");
				json.append("{ \"id\": ").append(space.getId()).append(", \"name\": \"")
						.append(title).append("\" }");
			}
		}
		json.append("]");
		return json.toString();
	}

	public Long getContentId() {
		return this.contentId;
	}

	@ParameterSafe
	public void setContentId(Long contentId) {
		this.contentId = contentId;
	}

	public String getRestrictedGroups() {
		return this.restrictedGroups;
	}

	@ParameterSafe
	public void setRestrictedGroups(String restrictedGroups) {
		this.restrictedGroups = restrictedGroups;
	}

	public Object getBean() {
		return jsonResult;
	}

	public CategoryType getCategoryType() {
		return categoryType;
	}

	@ParameterSafe
	public void setCategoryType(CategoryType categoryType) {
		this.categoryType = categoryType;
	}

	public MenuManager getMenuManager() {
		return this.menuManager;
	}

	public void setMenuManager(MenuManager menuManager) {
		this.menuManager = menuManager;
	}

	public MenuConfigSettings getConfig() {
		// Fetches the settings on the first call and returns the same object afterwards, so
		// changes made through it are visible to later calls in this action.
		if (config == null) {
			this.config = menuManager.getConfig();
		}
		return this.config;
	}

	public String getInvalidGroups() {
		return this.invalidGroups;
	}

	@ParameterSafe
	public void setInvalidGroups(String invalidGroups) {
		this.invalidGroups = invalidGroups;
	}

}
