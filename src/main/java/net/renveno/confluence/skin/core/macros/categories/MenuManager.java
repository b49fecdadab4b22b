package net.renveno.confluence.skin.core.macros.categories;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.themeconfig.ImportExportAware;
import net.renveno.confluence.skin.core.util.RequestThemeCacheThreadLocal;
import net.renveno.confluence.skin.core.util.ThemeUtils;
import net.renveno.confluence.skin.core.util.Timer;
import net.renveno.confluence.skin.core.util.Utils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component that owns the menu configuration. The whole MenuConfigSettings is kept as one
 * XStream XML string in bandana and mirrored in a shared cache, so every change rewrites the
 * complete config.
 */
@Component
public class MenuManager implements ImportExportAware {

    // to save the config for this manager into bandana
    public static final String PLUGIN_ID_KEY = "net.renveno.confluence.skin.core.macros.categories.RenvenoCategoryManager";

    // bandana context for saving demo menu questions
    public static final String DEMO_MENU_CONTEXT = "net.renveno.confluence.skin.core.macros.categories.MenuManager";

    private final Logger logger = Logger.getLogger(MenuManager.class);

    // bandana context used to store complete config
    private final ConfluenceBandanaContext confluenceBandanaContext =
            new ConfluenceBandanaContext(PLUGIN_ID_KEY);

    // bandana context used to store demo menu questions
    private final ConfluenceBandanaContext demoMenuBandanaContext =
            new ConfluenceBandanaContext(DEMO_MENU_CONTEXT);

    // bandana manager
    private final BandanaManager bandanaManager;

    private final PageManager pageManager;
    private final LanguageManager languageManager;
    private final LocaleManager localeManager;
    private final SettingsManager settingsManager;
    private final GroupManager groupManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;

    private final ContextPathHolder contextPathHolder;

    // key to store the config in local cache
    private static final String CACHED_CONFIG_KEY = "config";

    // name of the cache
    private static final String CACHE_NAME = MenuManager.class.getName() + ".cache";
    /**
     * Holds the config as XML text, not as the object. Each cache read therefore deserializes a
     * separate copy, and edits to that copy take effect only through saveMenuConfig.
     */
    private final Cache cache;

    // location of demo menu definition
    private static final String MENU_ENTRY_DEFINITION = "theme/templates/xml/demo-menu.xml";


    // prefix of flag for storing demo menu questions
    private static final String DEMO_MENU_KEY_PREFIX = "no_demo_menu_dialog_for.";

    /**
     * Default constructor
     *
     * @param bandanaManager
     * @param pageManager
     * @param settingsManager
     */
    @Autowired
    public MenuManager(@ComponentImport BandanaManager bandanaManager,
                       @ComponentImport PageManager pageManager,
                       @ComponentImport LanguageManager languageManager,
                       @ComponentImport SettingsManager settingsManager,
                       @ComponentImport GroupManager groupManager,
                       @ComponentImport LocaleManager localeManager,
                       @ComponentImport CacheManager cacheManager,
                       @ComponentImport PermissionManager permissionManager,
                       @ComponentImport SpaceManager spaceManager,
                       @ComponentImport ContextPathHolder contextPathHolder) {
        this.bandanaManager = bandanaManager;
        this.pageManager = pageManager;
        this.languageManager = languageManager;
        this.settingsManager = settingsManager;
        this.spaceManager = spaceManager;
        this.groupManager = groupManager;
        this.localeManager = localeManager;
        this.permissionManager = permissionManager;
        this.cache = cacheManager.getCache(CACHE_NAME);
        this.contextPathHolder = contextPathHolder;
    }

    /**
     * Returns saved config instance of {@link MenuConfigSettings}. This method never returns null, but
     * a new instance of {@link MenuConfigSettings} inside that container.
     *
     * @return
     */
    public MenuConfigSettings getConfig() {
        Timer timer = new Timer(MenuManager.class, "");

        MenuConfigSettings config = null;
        // Lookup order is: per-request map, then shared cache, then bandana. Within one request
        // every caller gets the same instance, so a change made by one caller is seen by later
        // callers in that request even before it is saved.
        Map<String, Object> requestCache = RequestThemeCacheThreadLocal.getRequestCache();
        Object requestConfig = requestCache.get(RequestThemeCacheThreadLocal.MENU_CONFIG);
        if (requestConfig instanceof MenuConfigSettings) {
            config = (MenuConfigSettings) requestConfig;
        }

        // database - cache
        if (config == null) {
            try {

                // A missing entry, or a failed parse or cast, falls through to bandana with only a
                // debug log.
                String configAsXML = (String) cache.get(CACHED_CONFIG_KEY);
                if (configAsXML != null) {
                    config = (MenuConfigSettings) Utils.getXStream().fromXML(configAsXML);
                }
            } catch (Exception e) {
                logger.debug("Error while loading and casting MenuConfigSettings " +
                        e.getMessage());
            }
        }

        // lazy loading from bandana
        if (config == null) {
            config = getConfigFromBandana();
            cache.put(CACHED_CONFIG_KEY, Utils.getXStream().toXML(config));
        }

        requestCache.put(RequestThemeCacheThreadLocal.MENU_CONFIG, config);

        timer.log("Config loaded");
        return config;
    }

    /**
     * Saves given {@link CategoryItem} to {@link MenuConfigSettings}
     *
     * @param config
     * @param node
     */
    public void saveNode(MenuConfigSettings config, CategoryItem node) {
        // if it could have a parent, save it into the tree
        if (!node.getId().startsWith(MenuConfigSettings.ROOT_ID)) {
            // Only reached for non-root nodes. A root's id is ROOT_ID + locale + menu ident, so
            // no root is linked into the tree or stored by this method.
            String parentId = node.getParent(config).getId();

            List<String> childsOfParent = config.getChilds(parentId);

            // only save changes if parent has been changed
            if (!childsOfParent.contains(node.getId())) {

                // The contains check keeps a node from being listed twice under its parent when it
                // is saved repeatedly.
                config.getChilds(parentId).add(node.getId());
            }

            // delete old parent.
            Iterator<String> allParents = config.getTree().keySet().iterator();
            // Removes the id from every other child list, so after a save the node sits under
            // exactly one parent. This is how a node moves when its parent changes.
            while (allParents.hasNext()) {
                String aParentId = allParents.next();
                if (!parentId.equals(aParentId)) {
                    config.getChilds(aParentId).remove(node.getId());
                }
            }

            // The category is stored after the tree is updated; saveMenuConfig then persists both
            // in one write.
            config.getCategories().put(node.getId(), node.getConfigItem());
            saveMenuConfig(config);
        }
    }

    /**
     * Create a new {@link CategoryItem} as child for the given parent category
     *
     * @param config
     * @param parent
     * @return
     */
    public CategoryItem createNode(MenuConfigSettings config, CategoryItem parent) {
        // The new item is not persisted here; callers must pass it to saveNode.
        CategoryItem categoryItem = new CategoryItem(new CategoryConfigItem(), this);
        categoryItem.setParent(config, parent);
        categoryItem.setMenuIdent(parent.getMenuIdent());
        return categoryItem;
    }

    /**
     * returns the root node for the given menu ident and locale string
     *
     * @param config
     * @param localeString
     * @param menuIdent
     * @return
     */
    public CategoryItem getRoot(MenuConfigSettings config, String localeString, String menuIdent) {
        // Returns null only when no menu matches menuIdent. A missing root for a known menu and
        // locale is created and saved immediately, so this read can write to bandana and the
        // cache.
        CategoryItem root = null;
        Menu menu = getMenu(config, menuIdent);
        if (menu != null) {
            CategoryConfigItem rootNode = config.getRoot(localeString, menu.getId());
            if (rootNode == null) {
                rootNode = config.createRoot(localeString, menu.getId());
                saveMenuConfig(config);
            }
            root = new CategoryItem(rootNode, this);
        }
        return root;
    }

    /**
     * returns the root node for the given menu ident and user. The user's locale will be used. In case
     * the root node for the user's preferred locale is empty, the global default locale will be used
     *
     * @param config
     * @param user
     * @param menuIdent
     * @return
     */
    public CategoryItem getRoot(MenuConfigSettings config, User user, String menuIdent) {
        // The user's locale root is used first; if it has no children, the global default locale
        // root is used instead. Because getRoot creates missing roots, the first lookup for a new
        // locale leaves an empty root for that locale behind.
        CategoryItem root = null;
        Menu menu = getMenu(config, menuIdent);
        if (menu != null) {

            String locale = this.localeManager.getLocale(user).toString();

            // found root node for given locale
            root = getRoot(config, locale, menuIdent);

            // fallback to default locale, in case locale has been altered
            if (root == null) {
                root = getRoot(config, GeneralUtil.getGlobalSettings().getGlobalDefaultLocale(), menu.getId());
            } else if (root.getChilds(config).isEmpty()) {
                // get default locale in case the current locale does not have any childs
                root = getRoot(config, GeneralUtil.getGlobalSettings().getGlobalDefaultLocale(), menu.getId());
            }

        }
        return root;
    }

    /**
     * Returns wrapped {@link CategoryItem} for given ident
     *
     * @param config
     * @param ident
     * @return
     */
    public CategoryItem getNode(MenuConfigSettings config, String ident) {
        CategoryConfigItem node = config.getCategory(ident);
        if (node != null) {
            return new CategoryItem(node, this);
        }
        return null;
    }

    /**
     * Returns all children for the given category item
     *
     * @param config
     * @param item
     * @return Collection of {@link CategoryItem}
     */
    protected List<CategoryItem> getChilds(MenuConfigSettings config, CategoryItem item) {
        // Ids present in the tree but absent from categories are skipped, so stale tree entries
        // never yield items. Order follows the stored child list.
        List<CategoryItem> returnChilds = new ArrayList<CategoryItem>();
        List<String> childs = config.getChilds(item.getId());
        for (String childId : childs) {
            if (config.getCategories().containsKey(childId)) {
                returnChilds.add(new CategoryItem(config.getCategory(childId), this));
            }
        }
        return returnChilds;
    }

    /**
     * Persists the given {@link MenuConfigSettings} instance into bandana and puts it into local cache.
     *
     * @param config
     */
    protected void saveMenuConfig(MenuConfigSettings config) {
        // Cache and bandana receive the same XML string. The per-request map is not touched, and
        // callers keep whatever instance they already hold.
        String configXml = Utils.getXStream().toXML(config);
        this.cache.put(CACHED_CONFIG_KEY, configXml);
        bandanaManager.setValue(this.confluenceBandanaContext, PLUGIN_ID_KEY, configXml);
    }

    /**
     * Retrieves the {@link MenuConfigSettings} instance from bandana
     *
     * @return
     */
    private MenuConfigSettings getConfigFromBandana() {
        // Accepts either a stored object or an XStream XML string. Any read or parse failure is
        // logged and yields an empty MenuConfigSettings, which a later save writes back over the
        // stored value.
        MenuConfigSettings config = null;

        try {
            Serializable serializable = (Serializable)
                    bandanaManager.getValue(this.confluenceBandanaContext, PLUGIN_ID_KEY);

            if (serializable instanceof MenuConfigSettings) {
                config = (MenuConfigSettings) serializable;
            } else if (serializable instanceof String) {
                config = (MenuConfigSettings) Utils.getXStream().fromXML((String) serializable);
            }
        } catch (Exception e) {

            logger.error(e);

        }

        if (config == null) {
            config = new MenuConfigSettings();
        }

        // validate runs on every load, including on the freshly created empty instance.
        config.validate();
        return config;
    }

    /**
     * Returns the parent of the given category id
     *
     * @param id
     * @return
     */
    CategoryItem getParent(MenuConfigSettings config, String id, String menuIdent) {
        // Linear scan over all child lists; the first list containing the id decides the parent.
        Map<String, List<String>> tree = getConfig().getTree();
        Iterator<String> iterator = tree.keySet().iterator();
        while (iterator.hasNext()) {
            String parentId = iterator.next();
            List<String> childs = tree.get(parentId);
            if (childs.contains(id)) {
                return getNode(config, parentId);
            }
        }

        return getRoot(config, config.getCategory(id).getLocaleString(), menuIdent);
    }

    /**
     * Delete the {@link CategoryItem} and all childs defined in tree.
     * Removes the references in parent nodes.
     *
     * @param node
     */
    public void delete(CategoryItem node) {
        // Children are deleted depth-first before the node itself, and each recursive call saves
        // on its own.
        this.logger.debug("manager delete " + node.getDisplayValue());
        MenuConfigSettings config = getConfig();

        // delete all childs
        List<CategoryItem> childs = getChilds(config, node);
        for (CategoryItem categoryItem : childs) {
            delete(categoryItem);
        }

        // remove connections in parents
        config = getConfig();
        CategoryItem parent = getParent(config, node.getId(), node.getMenuIdent());
        if (parent != null) {

            List<String> childrenOfParent = config.getTree().get(parent.getId());
            if (childrenOfParent != null) {
                childrenOfParent.remove(node.getId());
            }
        }

        // remove config item itself
        config.getCategories().remove(node.getId());
        // Drops the node's own child list; the children were already removed above.
        config.getTree().remove(node.getId());
        saveMenuConfig(config);
    }

    /**
     * Overwrites the current menu configuration with the contents of bandana
     */
    public void reloadMenuConfig() {
        // Skips the cache and rebuilds it from bandana. The value is also written back to bandana,
        // so a stored object ends up stored as XML.
        MenuConfigSettings configFromBandana = getConfigFromBandana();
        saveMenuConfig(configFromBandana);
    }

    /////////////////////////////// getters/setters

    protected PageManager getPageManager() {
        return pageManager;
    }

    /**
     * Deprecated, not single menu enabling/disabling
     *
     * @return
     */
    @Deprecated
    public Boolean isEnabled() {
        return getConfig().isEnabled();
    }

    /**
     * Deprecated, not single menu enabling/disabling
     *
     * @param show
     */
    @Deprecated
    protected void setMenuStatus(Boolean show) {
        MenuConfigSettings config = getConfig();
        config.setEnabled(show);
        saveMenuConfig(config);
    }

    /**
     * Returns the menu for the given identifier
     *
     * @param config
     * @param ident
     * @return
     */
    public Menu getMenu(MenuConfigSettings config, String ident) {
        // Null is treated as "", the identifier the demo code uses for the header menu.
        if (ident == null) {
            ident = "";
        }
        return config.getMenu(ident);
    }

    /**
     * returning template formatted identifier
     *
     * @param ident
     * @return
     */
    public static String formCategoryIdentifier(String ident) {
        return ThemeUtils.formatIdentifier(ident);
    }

    /**
     * Returns the default locale for this confluence instance
     *
     * @return
     */
    public String getDefaultLocale() {
        return ThemeUtils.getGlobalDefaultLocaleFromSettings(this.settingsManager.getGlobalSettings(),
                languageManager);
    }

    /**
     * Returns the key inside confluence backup xml artifact.
     *
     * @see ImportExportAware#getExportConfigKey()
     */
    @Override
    public String getExportConfigKey() {
        return "gu-meta-menus";
    }

    /**
     * Returns the config object for the config artifact.
     *
     * @see ImportExportAware#getExportConfig()
     */
    @Override
    public Object getExportConfig() {
        return getConfig();
    }

    /**
     * Imports the given configElement to the current MenuConfigSettings object in bandana.
     *
     * @see ImportExportAware#importConfig(Object)
     */
    @Override
    public Boolean importConfig(Object configElement) {
        // Any other type is rejected with false and nothing is written. A successful import
        // replaces the whole config.
        if (configElement instanceof MenuConfigSettings) {
            saveMenuConfig((MenuConfigSettings) configElement);
            return true;
        }
        return false;
    }

    /**
     * Menus are global: the space key is ignored and the global config is overwritten.
     */
    @Override
    public Boolean importConfigForSpace(Object configElement, String spaceKey) {
        return importConfig(configElement);
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    /**
     * Returns the comma separated group names of restricted groups which currently do not exist.
     *
     * @param item
     * @return
     */
    public String getInvalidGroups(CategoryItem item) {
        // Names are split on commas without trimming, and blank parts are skipped. Only a null
        // lookup result counts as invalid; a lookup that throws is not reported. Example:
        // "admins,,ghost" yields "ghost" if no group of that name exists.
        List<String> invalidGroups = new ArrayList<String>();
        if (StringUtils.isNotBlank(item.getRestrictedGroups())) {
            String[] split = item.getRestrictedGroups().split(",");
            for (String groupId : split) {
                if (StringUtils.isNotBlank(groupId)) {
                    Group group;
                    try {
                        group = groupManager.getGroup(groupId);
                        if (group == null) {
                            invalidGroups.add(groupId);
                        }
                    } catch (EntityException e) {
                        //Nothing
                    }
                }
            }
        }
        return StringUtils.join(invalidGroups, ',');
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * Tells the plugin that a current user would not like to have his demo menu prompted again.
     *
     * @param userName
     */
    public void setNoDemoMenu(String userName) {
        // One key per user, "no_demo_menu_dialog_for." + user name, in the demo menu context.
        // Nothing in this class clears it.
        bandanaManager.setValue(demoMenuBandanaContext, DEMO_MENU_KEY_PREFIX + userName, Boolean.TRUE);
    }

    /**
     * If the individual menu demo structure prompt should be suppressed for a user
     *
     * @param userName
     * @return true if demo structure merge prompt should be disabled
     */
    public boolean getNoDemoMenu(String userName) {
        // A missing key means the prompt is still shown.
        Boolean noDemoMenu = (Boolean) bandanaManager.getValue(demoMenuBandanaContext, DEMO_MENU_KEY_PREFIX + userName);
        if (noDemoMenu != null) {
            return noDemoMenu.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Checks whether a menu is defined at all or not.
     *
     * @return
     */
    public boolean isNoMenuDefined() {

        // Only the default-locale roots of the header ("") and footer ("BV__FOOTER") menus are
        // checked, so entries in other locales do not count. getRoot may create and save empty
        // roots as a side effect.
        MenuConfigSettings menuConfig = getConfig();
        String defaultLocale = getDefaultLocale();
        CategoryItem headerRoot = getRoot(menuConfig, defaultLocale, "");

        if (headerRoot == null || headerRoot.getChilds(menuConfig).isEmpty()) {
            CategoryItem footerRoot = getRoot(menuConfig, defaultLocale, MenuConfigSettings.FOOTER_MENU_ID);

            if (footerRoot == null || footerRoot.getChilds(menuConfig).isEmpty()) {

                return true;
            }
        }

        return false;
    }

    public void createDemoMenu() {
        // Both header and footer are created after this single check. Once either menu has
        // entries, repeated calls add nothing.
        if (isNoMenuDefined()) {
            createDemoHeader();
            createDemoFooter();
        }
    }

    /**
     * Creates a header menu structure for the current default locale.
     *
     * @return menu Tree for demo menu
     */
    private List<CategoryItem> createDemoHeader() {

        return createDemoMenuStructure("");
    }

    /**
     * Creates a footer menu structure for the current default locale.
     *
     * @return menu Tree for demo menu
     */
    private List<CategoryItem> createDemoFooter() {

        return createDemoMenuStructure(MenuConfigSettings.FOOTER_MENU_ID);
    }

    /**
     * Parses in an xml menu definition conforming to the quirky demo menu
     * structure and creates the menu for header and footer.
     *
     * @param menuType
     * @return
     * @throws InvalidXPathException
     */

    private List<CategoryItem> createDemoMenuStructure(String menuType) throws InvalidXPathException {

        List<CategoryItem> menuTree = new ArrayList<CategoryItem>();

        MenuConfigSettings menuConfig = getConfig();
        CategoryItem rootNode = getOrCreateRootNode(menuConfig, menuType);

        try {
            String xPathPart;
            // "" selects header-entry elements; any other menu type selects footer-entry.
            if (menuType.equals("")) {

                xPathPart = "header-entry";
            } else {

                xPathPart = "footer-entry";
            }
            menuTree = createMenuStructureFromXml(xPathPart, rootNode, menuConfig);
        } catch (DocumentException ex) {
            logger.error("Could not parse the file " + MenuManager.class.getCanonicalName() + "/" + MENU_ENTRY_DEFINITION);
        } catch (NullPointerException np) {
            logger.error("Nullpointer exception while parsing file " + MenuManager.class.getCanonicalName() + "/" + MENU_ENTRY_DEFINITION);
        }
        return menuTree;
    }

    private CategoryItem getOrCreateRootNode(MenuConfigSettings menuConfig, String menuType) {
        CategoryItem rootNode = getRoot(menuConfig, getDefaultLocale(), menuType);
        if (rootNode == null) {
            CategoryConfigItem rootConfig = menuConfig.createRoot(GeneralUtil
                            .getGlobalSettings()
                            .getGlobalDefaultLocale(),
                    null);
            saveMenuConfig(menuConfig);
            rootNode = new CategoryItem(rootConfig, this);
        }
        return rootNode;
    }

    private List<CategoryItem> createMenuStructureFromXml(String xPathPart, CategoryItem rootNode, MenuConfigSettings menuConfig) throws DocumentException, InvalidXPathException {
        List<CategoryItem> menuTree = new ArrayList<>();
        // The path has no leading slash, so it is resolved relative to SkinCore's package. A
        // missing resource yields an empty list without any log.
        InputStream resourceAsStream = SkinCore.class.getResourceAsStream(MENU_ENTRY_DEFINITION);
        if (resourceAsStream != null) {
            // Prevent XML External Entity attacks
            SAXReader reader = new SAXReader();
            try {
                // Disallowing doctype declarations makes any DOCTYPE in the file a parse error.
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                logger.error("Could not set security features of xml reader", e);
            }

            Document doc;
            try {
                doc = reader.read(resourceAsStream);
            } finally {
                IOUtils.closeQuietly(resourceAsStream);
            }

            // Only top-level entries are selected here; nested entries with the same element name
            // are handled by createChildNode.
            XPath mapXPath = DocumentHelper.createXPath("/menu-definition/" + xPathPart);
            List<Element> menuDefinitionElements = mapXPath.selectNodes(doc);

            if (menuDefinitionElements != null) {
                for (Element menuDefinitionElement : menuDefinitionElements) {
                    menuTree.add(createChildNode(rootNode, menuDefinitionElement, xPathPart, menuConfig));
                }
            }
        }
        return menuTree;
    }

    private CategoryItem createChildNode(CategoryItem parentNode, Element menuDefinitionElement, String xPathPart, MenuConfigSettings menuConfig) {
        CategoryItem currentChildNode = getNode(menuConfig, ThemeUtils.generateUniqueId());
        if (currentChildNode == null) {
            currentChildNode = createNode(menuConfig, parentNode);
        }
        setParametersForChildNode(menuDefinitionElement, currentChildNode, parentNode, menuConfig);
        // Each node is saved before its children so the parent exists when they link to it. Every
        // saveNode rewrites the whole config, so there is one write per demo entry.
        saveNode(menuConfig, currentChildNode);
        // Nesting uses the same element name at every level, for example header-entry inside
        // header-entry.
        Iterator i = menuDefinitionElement.elementIterator(xPathPart);
        while (i.hasNext()) {
            Element nextChildNode = (Element) i.next();
            createChildNode(currentChildNode, nextChildNode, xPathPart, menuConfig);
        }
        return currentChildNode;
    }

    private void setParametersForChildNode(Element menuDefinitionElement, CategoryItem currentChildNode,
                                           CategoryItem parentNode, MenuConfigSettings menuConfig) {
        String title = menuDefinitionElement.attributeValue("title");
        String url = menuDefinitionElement.attributeValue("url");
        // Only site-relative URLs get the context path. Example: "/display/X" with context "/wiki"
        // becomes "/wiki/display/X"; absolute URLs stay unchanged.
        if (url != null && url.startsWith("/")) {
            String contextPath = this.contextPathHolder.getContextPath();
            if (!StringUtils.isEmpty(contextPath)) {
                url = contextPath + url;
            }
        }
        String demoMenuLinkType = menuDefinitionElement.attributeValue("type");
        CategoryType categoryType = CategoryType.fromString(demoMenuLinkType);
        currentChildNode.setDisplayValue(title);
        // Locale and menu ident are inherited from the parent, so the whole demo tree lands in the
        // root's locale and menu.
        currentChildNode.setLocaleString(menuConfig, parentNode.getLocaleString());
        currentChildNode.setMenuIdent(parentNode.getMenuIdent());
        currentChildNode.setParent(menuConfig, parentNode);
        // Only link entries keep the url and open in a new window; other types store no url.
        if (CategoryType.LINK.equals(categoryType)) {
            currentChildNode.setValue(url);
            currentChildNode.setTarget("_blank");
        }
        currentChildNode.setType(categoryType);
    }
}
