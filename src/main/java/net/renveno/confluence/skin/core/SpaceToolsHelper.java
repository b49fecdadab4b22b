/*
 * Builds the tab navigation for a Confluence space's tools area from the web sections and web
 * items the host application currently shows. `getNavigation` turns the action's web-interface
 * context into a map, and `getSpaceToolsTabs` uses that map for every visibility check and every
 * label or URL it renders. Each remaining section becomes one tab, linked through its first
 * visible item, and items placed directly under the plain space section are added afterwards as
 * tabs of their own. `SpaceToolsTabs` keeps every tab in one list and also files it as either a
 * built-in or a custom tab.
 */
package net.renveno.confluence.skin.core;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.util.profiling.UtilTimerStack;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SpaceToolsHelper {
    private static final String SPACE_TOOLS_WEB_SECTION_KEY = "system.space.tools";
    private static final String SPACE_OPERATIONS_WEB_SECTION_KEY = "system.space.advanced";
    private static final String SPACE_ADMIN_WEB_SECTION_KEY = "system.space.admin";
    /**
     * Items placed directly under this key, with no sub-section, are the ones added as single-item
     * tabs at the end of `getSpaceToolsTabs`.
     */
    private static final String SPACE_WEB_SECTION_KEY = "system.space";

    // sections that are not shown as space tools tabs
    private static final List<String> SECTIONS_FOR_ADDON_TAB = Lists.newArrayList(
            SPACE_OPERATIONS_WEB_SECTION_KEY + "/advanced",
            SPACE_OPERATIONS_WEB_SECTION_KEY + "/exportsection",
            SPACE_OPERATIONS_WEB_SECTION_KEY + "/subscribesection",
            SPACE_ADMIN_WEB_SECTION_KEY + "/spaceops",
            SPACE_ADMIN_WEB_SECTION_KEY + "/security",
            SPACE_ADMIN_WEB_SECTION_KEY + "/looknfeel",
            SPACE_ADMIN_WEB_SECTION_KEY + "/import",
            SPACE_ADMIN_WEB_SECTION_KEY + "/spaceops");

    /**
     * Full keys of tabs that are filed as built-in rather than custom; e.g. a tools section with
     * key `overview` gets the full key `system.space.tools/overview` and matches, while legacy
     * tabs carry the full key `system.space` and so always count as custom.
     */
    private static final List<String> CONFLUENCE_WEB_ITEMS = Lists.newArrayList(
            SPACE_TOOLS_WEB_SECTION_KEY + "/overview",
            SPACE_TOOLS_WEB_SECTION_KEY + "/permissions",
            SPACE_TOOLS_WEB_SECTION_KEY + "/contenttools",
            SPACE_TOOLS_WEB_SECTION_KEY + "/lookandfeel",
            SPACE_TOOLS_WEB_SECTION_KEY + "/integrations"
    );

    private final WebInterfaceManager webInterfaceManager;
    private final PermissionManager permissionManager;

    public SpaceToolsHelper(@ComponentImport WebInterfaceManager webInterfaceManager,
                            @ComponentImport PermissionManager permissionManager) {
        this.webInterfaceManager = webInterfaceManager;
        this.permissionManager = permissionManager;
    }


    public SpaceToolsTabs getNavigation(ConfluenceActionSupport action, Space space) {
        try {
            // The same key is pushed here and popped in `finally`, so the profiling stack stays
            // balanced even if building the tabs throws.
            UtilTimerStack.push(SPACE_TOOLS_WEB_SECTION_KEY);

            // This one map drives every displayable-section and displayable-item check below and
            // is also used to render labels and URLs.
            Map<String, Object> context = action.getWebInterfaceContext().toMap();
            return getSpaceToolsTabs(context, space);
        } finally {
            UtilTimerStack.pop(SPACE_TOOLS_WEB_SECTION_KEY);
        }
    }

    private SpaceToolsTabs getSpaceToolsTabs(Map<String, Object> context, Space space) {
        SpaceToolsTabs spaceToolsTabs = new SpaceToolsTabs();

        final String[] sectionKeys;
        // The admin section is walked only for users with ADMINISTER on this space; everyone else
        // gets tools and operations only, in that order.
        boolean canAdminister = canAdminister(space);
        if (canAdminister) {
            sectionKeys = new String[]{SPACE_TOOLS_WEB_SECTION_KEY, SPACE_OPERATIONS_WEB_SECTION_KEY, SPACE_ADMIN_WEB_SECTION_KEY};
        } else {
            sectionKeys = new String[]{SPACE_TOOLS_WEB_SECTION_KEY, SPACE_OPERATIONS_WEB_SECTION_KEY};
        }

        for (String sectionKey : sectionKeys) {
            List<WebSectionModuleDescriptor> sections = webInterfaceManager.getDisplayableSections(sectionKey, context);
            for (WebSectionModuleDescriptor section : sections) {
                // Child section keys are relative, so they are prefixed with the parent key, e.g.
                // `system.space.admin` plus `security` gives `system.space.admin/security`, the
                // form used by the exclusion list and the item lookup.
                String sectionFullKey = sectionKey + "/" + section.getKey();
                if (!SECTIONS_FOR_ADDON_TAB.contains(sectionFullKey)) {
                    List<WebItemModuleDescriptor> webItems = webInterfaceManager.getDisplayableItems(sectionFullKey, context);
                    // A section with no visible items for this context produces no tab, because
                    // there would be no link for it.
                    if (!webItems.isEmpty()) {
                        // use the first visible web item of each section as the link
                        spaceToolsTabs.addTopLevelTab(sectionFullKey, section, webItems.get(0), context);
                    }
                }
            }
        }

        // now also add all legacy webitems which are defined to belong to space
        List<WebItemModuleDescriptor> legacyWebItems = Lists.newArrayList(webInterfaceManager.getDisplayableItems(SPACE_WEB_SECTION_KEY, context));
        // Legacy tabs always come after all sectioned tabs, so `allSpaceTools` lists the tools,
        // operations and admin sections first, then these items in the order the manager returns
        // them.
        for (WebItemModuleDescriptor legacyWebItem : legacyWebItems) {
            spaceToolsTabs.addTopLevelTab(SPACE_WEB_SECTION_KEY, legacyWebItem, context);
        }

        return spaceToolsTabs;
    }

    /**
     * Checks the user bound to the current thread, so the result depends on who is making the
     * request.
     */
    private boolean canAdminister(Space space) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.ADMINISTER, space);
    }

    /**
     * Collects the tabs in the order they are added; every tab goes into `allSpaceTools` and into
     * exactly one of `confluenceSpaceTools` or `customSpaceTools`.
     */
    public static class SpaceToolsTabs {
        private final List<SpaceToolsTabItem> confluenceSpaceTools = Lists.newArrayList();
        private final List<SpaceToolsTabItem> allSpaceTools = Lists.newArrayList();
        private final List<SpaceToolsTabItem> customSpaceTools = Lists.newArrayList();

        private void addSpaceToolsTabItem(SpaceToolsTabItem spaceToolsTabItem) {
            this.allSpaceTools.add(spaceToolsTabItem);
            // The split is decided only by `sectionFullKey`, not by the web item key.
            if (CONFLUENCE_WEB_ITEMS.contains(spaceToolsTabItem.sectionFullKey)) {
                this.confluenceSpaceTools.add(spaceToolsTabItem);
            } else {
                this.customSpaceTools.add(spaceToolsTabItem);
            }
        }

        /**
         * Sectioned tab: the label comes from the section, while the URL and link id come from the
         * first visible item; the request is read from the thread-local, so this must run on a
         * request thread.
         */
        public void addTopLevelTab(String sectionFullKey, WebSectionModuleDescriptor section, WebItemModuleDescriptor firstWebItem, Map<String, Object> context) {
            HttpServletRequest req = ServletContextThreadLocal.getRequest();
            addSpaceToolsTabItem(new SpaceToolsTabItem(section.getWebLabel().getDisplayableLabel(req, context),
                    firstWebItem.getLink().getDisplayableUrl(req, context),
                    firstWebItem.getLink().getId(),
                    section.getKey(),
                    sectionFullKey,
                    firstWebItem.getKey()));
        }

        /**
         * Legacy tab: label, URL, id and section key all come from the item itself, since it has
         * no section descriptor of its own.
         */
        public void addTopLevelTab(String sectionFullKey, WebItemModuleDescriptor legacyWebItem, Map<String, Object> context) {
            HttpServletRequest req = ServletContextThreadLocal.getRequest();
            addSpaceToolsTabItem(new SpaceToolsTabItem(legacyWebItem.getWebLabel().getDisplayableLabel(req, context),
                    legacyWebItem.getLink().getDisplayableUrl(req, context),
                    legacyWebItem.getLink().getId(),
                    legacyWebItem.getSection(),
                    sectionFullKey,
                    legacyWebItem.getKey()));
        }

        /**
         * These getters hand out the live lists, so a caller's changes show up in this object and
         * in `hasEntries`.
         */
        public List<SpaceToolsTabItem> getAllSpaceTools() {
            return allSpaceTools;
        }

        public List<SpaceToolsTabItem> getConfluenceSpaceTools() {
            return confluenceSpaceTools;
        }

        public List<SpaceToolsTabItem> getCustomSpaceTools() {
            return customSpaceTools;
        }

        public boolean hasEntries() {
            return !(allSpaceTools.isEmpty());
        }

        @Override
        public String toString() {
            // Reports only how many tabs there are, not their contents.
            return new ToStringBuilder(this)
                    .append("allSpaceTools", allSpaceTools != null ? allSpaceTools.size() : null)
                    .toString();
        }
    }

    /**
     * Mutable bean for one tab; `selected` starts false and nothing in this class sets it, so
     * callers must mark the active tab themselves.
     */
    public static class SpaceToolsTabItem {
        private String label;
        private String link;
        private String linkId;
        private String sectionKey;
        private String sectionFullKey;
        private String webItemKey;
        private boolean selected;

        public SpaceToolsTabItem(String label, String link, String linkId, String sectionKey, String sectionFullKey, String webItemKey) {
            this.label = label;
            this.link = link;
            this.linkId = linkId;
            this.sectionKey = sectionKey;
            this.sectionFullKey = sectionFullKey;
            this.webItemKey = webItemKey;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getLinkId() {
            return linkId;
        }

        public void setLinkId(String linkId) {
            this.linkId = linkId;
        }

        public String getSectionKey() {
            return sectionKey;
        }

        public void setSectionKey(String sectionKey) {
            this.sectionKey = sectionKey;
        }

        public String getSectionFullKey() {
            return sectionFullKey;
        }

        public void setSectionFullKey(String sectionFullKey) {
            this.sectionFullKey = sectionFullKey;
        }

        public String getWebItemKey() {
            return webItemKey;
        }

        public void setWebItemKey(String webItemKey) {
            this.webItemKey = webItemKey;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
