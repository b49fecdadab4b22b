/*
 * Wraps one stored menu entry (CategoryConfigItem) and adds what a rendered menu needs at run
 * time: the Confluence page or space the entry names, its display text, icon class, URL, and
 * whether a given user may see it. Parent, children, page and space are fetched lazily through
 * MenuManager and then cached in fields, so an item that has already cached them does not see
 * later changes to the settings. Tree navigation takes a MenuConfigSettings on each call, which
 * MenuManager uses to resolve ids. Setting a locale on an item pushes it down the item's whole
 * subtree.
 */
package net.renveno.confluence.skin.core.macros.categories;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class CategoryItem implements Serializable {

    /**
     * URL given to GROUP entries, so clicking one navigates nowhere.
     */
    private static final String HREF_VOID = "javascript:void(0)";
    private final CategoryConfigItem configItem;
    private final MenuManager menuManager;
    /**
     * Lazy caches: null means not loaded yet, so a null lookup result is fetched again on the next
     * call.
     */
    private CategoryItem parent = null;
    private List<CategoryItem> childs = null;
    /**
     * Resolved from the stored value on first use; stays null when the lookup fails or the type
     * does not match.
     */
    private AbstractPage page;
    private Space space;

    protected CategoryItem(CategoryConfigItem item, MenuManager menuManager) {
        this.configItem = item;
        this.menuManager = menuManager;
    }
    
    public String getId() {
        return getConfigItem().getId();
    }
    
    /**
     * Starts from the page icon, which is therefore also what CATEGORY, LANDINGPAGE and any other
     * unlisted type get; ROOT is checked first.
     */
    public String getIcon() {
        String icon = "content-type-page";
        CategoryType type = getConfigItem().getType();
        if (CategoryType.ROOT.equals(type)) {
            icon = "icon-section-closed";
        } else if (isPage()) {
            icon = "content-type-page";
        } else if (CategoryType.SPACE.equals(type)) {
            icon = "aui-icon-small aui-iconfont-space-default";
        } else if (CategoryType.LINK.equals(type)) {
            icon = "aui-icon-small aui-iconfont-link";
        } else if (CategoryType.GROUP.equals(type)) {
            icon = "icon-folder";
        }
        return icon;
    }

    public boolean isPage() {
        CategoryType type = getConfigItem().getType();
        return CategoryType.PAGE.equals(type);
    }

    public boolean isGroup() {
        CategoryType type = getConfigItem().getType();
        return CategoryType.GROUP.equals(type);
    }

    public String getPageSpace() {
        if (getPage() != null && getPage().getSpace() != null && getPage().getSpace().getName() != null) {
            return getPage().getSpace().getName();
        }
        return "";
    }

    public CategoryType getType() {
        return getConfigItem().getType();
    }
    
    protected CategoryConfigItem getConfigItem() {
        return configItem;
    }

    public void setType(CategoryType type) {
        configItem.setType(type);
    }

    /**
     * Only a non-null parent is cached; a null result makes every call ask MenuManager again.
     */
    public CategoryItem getParent(MenuConfigSettings config) {
        if (parent == null) {
            parent = menuManager.getParent(config, getId(), configItem.getMenuIdent());
        }
        return parent;
    }
    
    /**
     * Also copies the parent's locale onto this item and its subtree, so the parent argument must
     * not be null.
     */
    public void setParent(MenuConfigSettings config, CategoryItem parent) {
        this.parent = parent;
        setLocaleString(config, parent.getLocaleString());
    }
    
    /**
     * Cached on first call; the same list instance is returned every time afterwards.
     */
    public List<CategoryItem> getChilds(MenuConfigSettings config) {
        if (childs == null) {
            childs = menuManager.getChilds(config, this);
        }
        return childs;
    }

    /**
     * Returns all the childs of this category which can be seen by the given user.
     * @param config
     * @param user
     * @return 
     */
    public List<CategoryItem> getChilds(MenuConfigSettings config, User user) {
        // Builds a new list on each call, keeping the cached order, so callers can change it
        // without touching the cache.
        final List<CategoryItem> children = getChilds(config);
        final List<CategoryItem> allChilds = new ArrayList();
        for (CategoryItem categoryItem : children) {
            if (categoryItem.hasPermission(user)) {
                allChilds.add(categoryItem);
            }
        }
        return allChilds;
    }
    
    public String getValue() {
        return getConfigItem().getValue();
    }

    public void setValue(String value) {
        getConfigItem().setValue(value);
    }

    public String getTarget() {
        return getConfigItem().getTarget();
    }

    public void setTarget(String target) {
        getConfigItem().setTarget(target);
    }

    public String getDescription() {
        return getConfigItem().getDescription();
    }

    public void setDescription(String description) {
        getConfigItem().setDescription(description);
    }

    @Deprecated
    public String getContent() {
        return getConfigItem().getContent();
    }

    @Deprecated
    public void setContent(String content) {
        getConfigItem().setContent(content);
    }

    public void setDisplayValue(String value) {
        getConfigItem().setDisplayValue(value);
    }
    
    public boolean isDefaultLocale() {
        // Requires this item's locale to be non-null, since equals is called on it.
        return this.getLocaleString().equals(menuManager.getDefaultLocale());
    }
    
    public String getDisplayValue() {
        // ROOT shows the language name for its locale; PAGE and SPACE fall back to the target's
        // title when no display value is stored, or to a localized message when the target cannot
        // be found; every other type returns the stored display value as is.
        if (CategoryType.ROOT.equals(this.configItem.getType())) {
            return menuManager.getLanguageManager().getLanguage(getLocaleString()).getDisplayName();
        } else if (CategoryType.PAGE.equals(this.configItem.getType())) {
            if (getPage() == null) {
                return ConfluenceActionSupport.getTextStatic("header.pagenotexists");
            } else {
                if (StringUtils.isEmpty(getConfigItem().getDisplayValue())) {
                    return getPage().getDisplayTitle();
                }
            }
        } else if (CategoryType.SPACE.equals(configItem.getType())) {
            if (getSpace() == null) {
                return ConfluenceActionSupport.getTextStatic("space.key.unknown");
            } else {
                if (StringUtils.isEmpty(getConfigItem().getDisplayValue())) {
                    return space.getDisplayTitle();
                }
            }
        }
        return getConfigItem().getDisplayValue();
    }
    
    public String toSring() {
        // Debug text from the id, the value and the stored display value, the last labelled
        // "lang".
        return " id: " + this.getId() + " val: " + this.getValue() + " lang" + this.getConfigItem().getDisplayValue();
    }
    
    public boolean isRoot() {
        return CategoryType.ROOT.equals(this.configItem.getType());
    }

    public AbstractPage getPage() {
        // For PAGE items the value is parsed as a numeric page id, e.g. "12345" looks up page
        // 12345; other types always get null.
        if (this.page == null && CategoryType.PAGE.equals(this.getType())) {
            try {
                Long pageId = new Long(this.configItem.getValue());
                this.page = menuManager.getPageManager().getAbstractPage(pageId);
            } catch (Exception e) {
                // page not found or cant be fetched, nothing to do
            }
        }
        return page;
    }
    
    private Space getSpace() {
        // For SPACE items the stored value is used as the space key.
        if (this.space == null && CategoryType.SPACE.equals(this.getType())) {
            this.space = menuManager.getSpaceManager().getSpace(this.getValue());
        }
        return space;
    }
    
    public String getLocaleString() {
        return getConfigItem().getLocaleString();
    }
    
    public void setLocaleString(MenuConfigSettings config, String localeString) {
        // Recurses only when the locale actually changes, so a subtree that already carries this
        // locale is not walked again; loading children here fills each child's cache.
        if (!StringUtils.equals(localeString, getConfigItem().getLocaleString())) {
            getConfigItem().setLocaleString(localeString);
            List<CategoryItem> children = getChilds(config);
            for (CategoryItem child : children) {
                child.setLocaleString(config, localeString);
            }
        }
    }
    
    public String getMenuIdent() {
        return this.getConfigItem().getMenuIdent();
    }

    public void setMenuIdent(String menuIdent) {
        this.getConfigItem().setMenuIdent(menuIdent);
    }
    
    public String getRestrictedGroups() {
        return this.getConfigItem().getRestrictedGroups();
    }
    
    public void setRestrictedGroups(String restrictedGroups) {
        this.getConfigItem().setRestrictedGroups(restrictedGroups);
    }
    
    public String getWikiPageAsJson(PageManager pageManager) {
        // A value that is not a number passes a null id on to ThemeUtils.
        Long pageId = null;
        try {
            pageId = new Long(this.getValue());
        } catch (Exception e) {
        }
        return ThemeUtils.getWikiPageAsJson(pageManager, pageId);
    }

    /**
     * Return the number of childs, counted recursively
     */
    public Integer countChilds(MenuConfigSettings config) {        
        // Direct children plus each child's own recursive count, e.g. two children holding 3 and 0
        // descendants give 2 + 3 + 0 = 5; getChilds is cached, so the repeated calls reuse one
        // list.
        Integer count = getChilds(config).size();
        for (int i = 0; i < getChilds(config).size(); i++){
            count = count + getChilds(config).get(i).countChilds(config);
        }
        return count;
    }

    public Boolean hasPermission(User user) {
        // A blank group list makes the entry visible to everyone; otherwise a non-null user must
        // belong to at least one listed group, so a null user fails a restricted entry.
        Boolean hasPermission = StringUtils.isBlank(getRestrictedGroups());
        if (!hasPermission && user != null) {
            // Group ids are comma-separated; blank entries such as the middle one in "a,,b" are
            // skipped, and ids with no matching group grant nothing.
            String[] split = getRestrictedGroups().split(",");
            for (String groupId : split) {
                if(StringUtils.isNotBlank(groupId)){
                    try {
                        Group group = menuManager.getGroupManager().getGroup(groupId);
                        if (group != null) {
                            hasPermission = menuManager.getGroupManager().hasMembership(group, user);
                        }
                    } catch (EntityException ex) {
                        // A failed lookup is logged and the loop goes on to the next group.
                        Logger.getLogger(CategoryItem.class.getName()).log(Level.WARNING, null, ex);
                    }
                }
                // Stops at the first group the user belongs to, so a later group cannot reset the
                // result to false.
                if (hasPermission) {
                    break;
                }
            }
        }
        // Even after the group check passes, a SPACE entry also needs VIEW on the space and on its
        // home page, and a PAGE entry needs VIEW on the page.
        if (hasPermission) {
            if (getSpace() != null) {
                hasPermission = menuManager.getPermissionManager().hasPermission(user, Permission.VIEW, getSpace());
                if (hasPermission) {
                    hasPermission = menuManager.getPermissionManager().hasPermission(user, Permission.VIEW, getSpace().getHomePage());
                }
            }
            if (getPage() != null && hasPermission) {
                hasPermission = menuManager.getPermissionManager().hasPermission(user, Permission.VIEW, getPage());
            }
        }
        return hasPermission;
    }

    public String getUrl() {
        // Default for types with no target and for PAGE entries whose page cannot be found.
        String url = "#";
        CategoryType type = this.getConfigItem().getType();
        if (this.isPage()) {
            if (getPage() != null) {
                url = GeneralUtil.getGlobalSettings().getBaseUrl() + getPage().getUrlPath();
            }
        } else if (CategoryType.SPACE.equals(type)) {
            // SPACE URLs are built from the base URL and the key, e.g. key "DOC" gives base +
            // "/display/DOC".
            url = GeneralUtil.getGlobalSettings().getBaseUrl() + "/display/" + this.getValue();
        } else if (CategoryType.LINK.equals(type)) {
            url = this.getValue();
        }
        // Checked after the chain, so a GROUP entry always gets HREF_VOID whatever was set above.
        if (CategoryType.GROUP.equals(this.getConfigItem().getType())) {
            url = HREF_VOID;
        }
        return url;
    }
}
