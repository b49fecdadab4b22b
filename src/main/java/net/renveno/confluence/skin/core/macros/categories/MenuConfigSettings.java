/*
 * Holds the serializable menu configuration: a flat map of entries by id, a tree map from a parent
 * id to its ordered child ids, and the list of menus. Root entries use ids made from ROOT_ID, the
 * locale and the menu ident, so each locale and menu pair has its own tree. validate runs from the
 * constructor and can be run again to restore the non-null and default-menu rules after the fields
 * are replaced by other means.
 */
package net.renveno.confluence.skin.core.macros.categories;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuConfigSettings implements Serializable 
{
    /**
     * Prefix of root ids, e.g. locale "en" with menu ident "" gives "__GU__ROOT__en".
     */
    public static final String ROOT_ID = "__GU__ROOT__";
    public static final String FOOTER_MENU_ID = "BV__FOOTER";
    
    private Map<String, CategoryConfigItem> categories = new HashMap<String, CategoryConfigItem>();
    /**
     * Maps a parent id to its child ids; the stored lists are changed in place by callers.
     */
    private Map<String, List<String>> tree = new HashMap<String, List<String>>();
    private List<Menu> menus = new ArrayList<Menu>();
    private Boolean enabled = true;
    
    /**
     * The option is deprecated. Do not use.
     */
    @Deprecated
    private Boolean dashboardNameOverwrite = false;
    
    public MenuConfigSettings()
    {
        // Ensures a new instance starts with a header menu and the footer menu.
        this.validate();
    }
    
    /**
     * Restores invariants after loading: the tree map and the menu list are non-null, there is at
     * least one menu, and a footer menu exists.
     */
    public final void validate()
    {
        if (this.getTree() == null) {
            this.tree = new HashMap<String, List<String>>();
        }
        if (this.menus == null) {
            this.menus = new ArrayList<Menu>();
        }
        if (this.menus.isEmpty()) {
            Menu menu = new Menu();
            menu.setTitle("Default  Header");
            this.menus.add(menu);
        }
        // The footer is added whenever it is missing, even if other menus exist.
        if (this.getMenu(MenuConfigSettings.FOOTER_MENU_ID) == null) {
            Menu footer = new Menu(MenuConfigSettings.FOOTER_MENU_ID);
            footer.setTitle("Default  Footer");
            this.menus.add(footer);
        }
        // the default header and footer menus are system menus
        for (Menu menu : this.menus) {
            String ident = menu.getId();
            // Menus with id "" or the footer id are flagged; menus already flagged are left
            // unchanged.
            if (("".equals(ident) || MenuConfigSettings.FOOTER_MENU_ID.equals(ident)) && (!menu.getSystemMenu())) {
                menu.setSystemMenu(Boolean.TRUE);
            }
        }
    }
    
    /**
     * An unknown id gets an empty list stored under it, so this call can add a key to the tree;
     * the live stored list is returned, so a caller's additions update the tree.
     */
    public List<String> getChilds(String id)
    {
        if(!this.getTree().containsKey(id)){
            this.getTree().put(id, new ArrayList<String>());
        }
        return this.getTree().get(id);
    }

    /**
     * Returns null when no entry has this id.
     */
    public CategoryConfigItem getCategory(String ident)
    {
        if (this.getCategories().containsKey(ident)){
            return this.getCategories().get(ident);
        }
        return null;
    }

    /**
     * Only looks the root up and never creates it; a null menu ident is treated as "" so ids match
     * those made by createRoot.
     */
    public CategoryConfigItem getRoot(String localeString, String menuIdent) 
    {
        if (menuIdent == null) {
            menuIdent = "";
        }
        String id = ROOT_ID + localeString + menuIdent;
        return this.getCategories().get(id);
    }
    
    /**
     * Adds the empty child list and the ROOT entry only when missing, so repeated calls return the
     * same entry and keep its existing children.
     */
    public CategoryConfigItem createRoot(String localeString, String menuIdent) 
    {
        if (menuIdent == null) {
            menuIdent = "";
        }
        String id = ROOT_ID + localeString + menuIdent;
        if(!this.tree.containsKey(id)){
            this.getTree().put(id,  new ArrayList<String>());
        }
        if(!this.categories.containsKey(id)){
            CategoryConfigItem categoryItem = new CategoryConfigItem();
            categoryItem.setId(id);
            categoryItem.setType(CategoryType.ROOT);
            categoryItem.setDisplayValue("root " + localeString);
            categoryItem.setLocaleString(localeString);
            this.getCategories().put(id, categoryItem);
        }
        return this.getCategories().get(id);
    }
    
    public Map<String, CategoryConfigItem> getCategories()
    {
        return this.categories;
    }

    public Map<String, List<String>> getTree()
    {
        return this.tree;
    }

    @Deprecated
    Boolean isEnabled()
    {
        return enabled;
    }

    @Deprecated
    void setEnabled(Boolean show ) {
        // A null argument is ignored and the previous value kept.
        if (show != null) {
            this.enabled = show;
        }
    }

    @Deprecated
    public Boolean isDashboardNameOverwrite() {
        return dashboardNameOverwrite;
    }
    
    @Deprecated
    public void setDashboardNameOverwrite(Boolean dashboardNameOverwrite) {
        this.dashboardNameOverwrite = dashboardNameOverwrite;
    }
    
    public List<Menu> getMenus()
    {
        return menus;
    }

    /**
     * Does not validate; a null list or a missing footer stays until validate runs.
     */
    public void setMenus(List<Menu> menus)
    {
        this.menus = menus;
    }

    /**
     * Returns the first menu whose id equals ident; a null ident or no match yields null.
     */
    public Menu getMenu(String ident)
    {
        if (ident != null) {
            for (Menu menu : this.menus) {
                if (ident.equals(menu.getId())) {
                    return menu;
                }
            }
        }
        return null;
    }


}
