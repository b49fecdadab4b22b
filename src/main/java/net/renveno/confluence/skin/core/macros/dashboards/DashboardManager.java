/*
 * Keeps one dashboard configuration for the whole site and works out which dashboard a request
 * shows. getConfig reads the configuration from the per-request cache, then from XStream XML in a
 * shared cache, then from Bandana. It drops page-based dashboards whose page the content service
 * does not return and parks them under the request key "dashboard.hidden". saveConfig merges the
 * parked ones back before writing, so each mutator runs getConfig, makes its change, calls
 * saveConfig and then publishes its event. getActiveDashboard picks an id from request parameters,
 * a cookie or the stored desktop default.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import net.renveno.confluence.skin.core.event.DashboardCreateEvent;
import net.renveno.confluence.skin.core.event.DashboardRemoveEvent;
import net.renveno.confluence.skin.core.event.DashboardUpdateEvent;
import net.renveno.confluence.skin.core.event.ThemeEventPublisher;
import net.renveno.confluence.skin.core.themeconfig.ImportExportAware;
import net.renveno.confluence.skin.core.util.RequestThemeCacheThreadLocal;
import net.renveno.confluence.skin.core.util.ThemeUtils;
import net.renveno.confluence.skin.core.util.Timer;
import net.renveno.confluence.skin.core.util.Utils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DashboardManager implements ImportExportAware {

    /**
     * Used both as the Bandana context key and as the key of the single stored value.
     */
    public static final String PLUGIN_ID_KEY = DashboardManager.class.getName();

    public static final String REQUEST_DASHBOARD_ID = "dashboard";
    public static final String REQUEST_DASHBOARD_PAGEID = "dashboardPageId";
    public static final String REQUEST_STANDARD_DASHBOARD = "stddb";

    public static final String CONFLUENCE_STANDARD_DASHBOARD_ID = "CONFLUENCE_STANDARD";

    public static final String CONFLUENCE_MOBILE_STANDARD_DASHBOARD_ID = "CONFLUENCE_MOBILE";

    public static final String ACTIVE_DASHBOARD_COOKIE = "conf_core_skin_active_dashboard";

    /**
     * Key in the defaults map for the desktop default; the mobile one below keys the mobile
     * default.
     */
    public static final DashboardGroupId DASHBOARD_GROUP_ID = new GlobalDashboardGroupId();

    public static final DashboardGroupId DASHBOARD_MOBILE_GROUP_ID = new MobilelDashboardGroupId();

    private static final String CACHE_NAME = DashboardManager.class.getName() + ".cache";

    /**
     * The shared cache holds one entry under this key: the full configuration as XML, so each read
     * deserialises a fresh object.
     */
    private static final String CACHED_CONFIG_KEY = "config";

    /**
     * In seconds, as Cookie.setMaxAge takes them, so a remembered dashboard lasts one minute.
     */
    private static final int COOKIE_EXPIRY = 60;

    private final Logger logger = Logger.getLogger(DashboardManager.class);

    private final ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext(PLUGIN_ID_KEY);

    private final BandanaManager bandanaManager;

    private final ThemeEventPublisher themeEventPublisher;

    private final ContentService contentService;

    private final Cache cache;

    @Autowired
    public DashboardManager(@ComponentImport final BandanaManager bandanaManager, final ThemeEventPublisher themeEventPublisher, @ComponentImport CacheManager cacheManager, @ComponentImport ContentService contentService) {
        super();
        this.bandanaManager = bandanaManager;
        this.themeEventPublisher = themeEventPublisher;
        // Looked up by name, so every instance of this class shares the same cache.
        cache = cacheManager.getCache(DashboardManager.CACHE_NAME);

        this.contentService = contentService;
    }

    /**
     * Returns the request's shared configuration object: later calls in the same request get the
     * same instance, so a change made by one caller is seen by the next even before saveConfig.
     * Dashboards filtered out here appear in none of the getters.
     */
    public DashboardConfiguration getConfig() {
        Timer timer = new Timer(DashboardManager.class, "");
        final Map requestCache = RequestThemeCacheThreadLocal.getRequestCache();
        Object o = requestCache.get(RequestThemeCacheThreadLocal.DASHBOARD_CONFIG);
        DashboardConfiguration config = null;
        // Set when the stored configuration cannot be read, so the empty one below is not saved over it.
        boolean unreadable = false;
        if (o instanceof DashboardConfiguration) {
            config = (DashboardConfiguration) o;
        }

        if (config == null) {
            try {
                // A failed read or parse is only logged at debug level, and the lookup falls
                // through to Bandana.
                final Object cachedConfig = cache.get(CACHED_CONFIG_KEY);
                if (cachedConfig != null) {
                    config = (DashboardConfiguration) Utils.getXStream().fromXML((String) cachedConfig);
                }
            } catch (Exception e) {
                logger.debug("Error while loading and casting DashboardConfiguration ", e);
            }
        }

        if (config == null) {
            try {
                // Bandana may hold either the object itself or its XStream XML; any other type
                // leaves config null.
                Serializable object = (Serializable) bandanaManager.getValue(confluenceBandanaContext, PLUGIN_ID_KEY);
                if (object instanceof DashboardConfiguration) {
                    config = (DashboardConfiguration) object;
                } else if (object instanceof String) {
                    config = (DashboardConfiguration) Utils.getXStream().fromXML((String) object);
                }
            } catch (Exception e) {
                logger.warn("Error reading the dashboard configuration", e);
                unreadable = true;
            }
            if (config == null) {
                // An empty configuration is not put into the shared cache, so the next request
                // reads Bandana again. It is not saved either while the stored one is unreadable.
                config = new DashboardConfiguration();
            } else {
                // Cached before the filtering below, so the shared copy keeps every dashboard,
                // including those some users may not view.
                cache.put(CACHED_CONFIG_KEY, Utils.getXStream().toXML(config));
            }
        }

        // Filtering runs only when this request has not stored a configuration yet, so it happens
        // at most once per request. The dashboards it leaves out are kept for saveConfig.
        if (Objects.isNull(requestCache.get(RequestThemeCacheThreadLocal.DASHBOARD_CONFIG))) {
            // Example: A uses page 10, which the content service returns; B uses page 20, which it
            // does not; C uses no page. Permitted becomes {A, C} and hidden becomes {B}.
            final Map<DashboardId, Dashboard> permittedDashboards = this.getPermittedDashboards(config.getDashboards());
            final Map<DashboardId, Dashboard> hiddenDashboards = new LinkedHashMap<DashboardId, Dashboard>(config.getDashboards());
            // removeAll works on the key view of the copy, so it strips entries from
            // hiddenDashboards only.
            hiddenDashboards.keySet().removeAll(permittedDashboards.keySet());
            requestCache.put("dashboard.hidden", hiddenDashboards);
            config.setDashboards(permittedDashboards);
        }

        //add basic dashboard

        Dashboard tmp = config.getDashboard(CONFLUENCE_STANDARD_DASHBOARD_ID);
        // Makes sure the standard dashboard always exists and is the desktop default. It is saved
        // at once, so this runs only on the first load (or while the stored one is unreadable).
        if (tmp == null) {
            tmp = new Dashboard(CONFLUENCE_STANDARD_DASHBOARD_ID);
            config.updateDashboard(tmp);
            // The defaults map is keyed by group, so this replaces any earlier desktop default.
            config.getDashboardDefaults().put(DashboardManager.DASHBOARD_GROUP_ID, tmp.getId());
            if (!unreadable) {
                saveConfig(config);
            }
        }

        // Same guarantee for the mobile standard dashboard, flagged mobile so the desktop getters
        // skip it.
        tmp = config.getDashboard(CONFLUENCE_MOBILE_STANDARD_DASHBOARD_ID);
        if (tmp == null) {
            tmp = new Dashboard(CONFLUENCE_MOBILE_STANDARD_DASHBOARD_ID);
            tmp.setMobileDashboard(Boolean.TRUE);
            config.updateDashboard(tmp);
            config.getDashboardDefaults().put(DashboardManager.DASHBOARD_MOBILE_GROUP_ID, tmp.getId());
            if (!unreadable) {
                saveConfig(config);
            }
        }

        //Save updated config to request
        requestCache.put(RequestThemeCacheThreadLocal.DASHBOARD_CONFIG, config);

        timer.log("Config loaded");

        return config;
    }

    /**
     * Writes the same XML to the shared cache and to Bandana, so the next cache read matches what
     * was stored. The dashboards this request's user may not view are stored with the others.
     */
    @SuppressWarnings("unchecked")
    public void saveConfig(final DashboardConfiguration config) {
        // Kept so the caller's configuration can be put back to its filtered map after
        // serialising.
        final Map<DashboardId, Dashboard> dashboards = config.getDashboards();
        final Map<DashboardId, Dashboard> hiddenDashboards = (Map<DashboardId, Dashboard>) RequestThemeCacheThreadLocal.getRequestCache().get("dashboard.hidden");
        if (hiddenDashboards != null) {
            final Map<DashboardId, Dashboard> allDashboards = new LinkedHashMap<DashboardId, Dashboard>(dashboards);
            // Entries already in the config win over hidden ones with the same id, and hidden ones
            // go to the end: visible {A, C} with hidden {B} is stored as {A, C, B}, so a hidden
            // dashboard's earlier position is not kept.
            hiddenDashboards.forEach(allDashboards::putIfAbsent);
            config.setDashboards(allDashboards);
        }
        String configXML = Utils.getXStream().toXML(config);
        // Restored before anything else, so the request keeps seeing only permitted dashboards.
        config.setDashboards(dashboards);
        cache.put(CACHED_CONFIG_KEY, configXML);
        bandanaManager.setValue(confluenceBandanaContext, PLUGIN_ID_KEY, configXML);
    }

    public Dashboard getDashboard(final String id) {
        return getConfig().getDashboard(id);
    }

    public void updateDashboard(final Dashboard dashboard) {
        final DashboardConfiguration config = getConfig();
        // Checked before the update so the event can tell a new dashboard from a changed one; the
        // event follows the save.
        final boolean exists = config.getDashboards().containsKey(dashboard.getId());
        config.updateDashboard(dashboard);
        saveConfig(config);

        if (exists) {
            this.themeEventPublisher.publish(new DashboardUpdateEvent(dashboard));
        } else {
            this.themeEventPublisher.publish(new DashboardCreateEvent(dashboard));
        }
    }

    public void removeDashboard(final Page page) {
        if (page != null) {
            final DashboardConfiguration config = getConfig();
            final Long pageId = page.getId();

            // Matches are gathered first and removed after the loop, so the map is not changed
            // while its values are iterated.
            Iterator<Dashboard> iterator = config.getDashboards().values().iterator();
            List<Dashboard> removeDashboards = new ArrayList<Dashboard>();
            while (iterator.hasNext()) {
                Dashboard curDash = iterator.next();
                if (curDash != null) {
                    Long id = curDash.getPageId();
                    Boolean usePage = curDash.getUsePage();

                    // Only dashboards that show a page and point at the deleted page's id are
                    // removed.
                    if (pageId.equals(id) && usePage) {
                        logger.debug("Remove dashboard " + curDash);
                        removeDashboards.add(curDash);
                    }
                }
            }

            if (!removeDashboards.isEmpty()) {
                for (Dashboard curDash : removeDashboards) {
                    config.removeDashboard(curDash);
                }
                // One save covers every removal, and the events are published only after it.
                saveConfig(config);

                for (Dashboard curDash : removeDashboards) {
                    this.themeEventPublisher.publish(new DashboardRemoveEvent(curDash));
                }
            }

            removeDashboards.clear();
        }
    }

    public void removeDashboard(final String id) {
        // When the configuration returns null for the id, nothing is saved or published.
        final Dashboard dashboard = getDashboard(id);
        if (dashboard != null) {
            removeDashboard(dashboard);
        }
    }

    /**
     * Saves and publishes without checking that the dashboard was in the configuration.
     */
    public void removeDashboard(final Dashboard dashboard) {
        final DashboardConfiguration config = getConfig();
        config.removeDashboard(dashboard);
        saveConfig(config);
        this.themeEventPublisher.publish(new DashboardRemoveEvent(dashboard));
    }

    /**
     * Only desktop dashboards flagged visible, taken from this request's permitted set.
     */
    public List<Dashboard> getVisibleDashboards() {
        final DashboardConfiguration config = getConfig();
        final List<Dashboard> visibleDashboards = new ArrayList<Dashboard>();
        for (Dashboard dashboard : config.getDashboards().values()) {
            if (dashboard.getVisible() && !dashboard.getMobileDashboard()) {
                visibleDashboards.add(dashboard);
            }
        }
        return visibleDashboards;
    }

    /**
     * Every permitted desktop dashboard, visible or not, in the configuration's map order.
     */
    public List<Dashboard> getDashboards() {
        final DashboardConfiguration config = getConfig();
        final List<Dashboard> dashboards = new ArrayList<Dashboard>();

        Iterator<Dashboard> iterator = config.getDashboards().values().iterator();
        Dashboard curDash = null;
        while (iterator.hasNext()) {
            curDash = iterator.next();
            if (!curDash.getMobileDashboard()) {
                dashboards.add(curDash);
            }
        }

        return dashboards;
    }

    /**
     * The mirror of getDashboards: only dashboards flagged mobile.
     */
    public List<Dashboard> getMobileDashboards() {
        final DashboardConfiguration config = getConfig();
        final List<Dashboard> dashboards = new ArrayList<Dashboard>();

        Iterator<Dashboard> iterator = config.getDashboards().values().iterator();
        Dashboard curDash = null;
        while (iterator.hasNext()) {
            curDash = iterator.next();
            if (curDash.getMobileDashboard()) {
                dashboards.add(curDash);
            }
        }

        return dashboards;
    }

    /**
     * Get the active dashboard for the current session and user
     *
     * @return Active Dashboard
     */
    public Dashboard getActiveDashboard() {
        // Order of checks: a stddb parameter clears the cookie and leads to the default; otherwise
        // a dashboardPageId that matches a page-based dashboard; otherwise a dashboard parameter
        // naming a known id; otherwise the cookie; otherwise the desktop default. The mobile
        // default is never chosen here.
        String id = null;
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        if (request != null) {
            // Check for use of the confluence standard dashboard.
            if (request.getParameter(REQUEST_STANDARD_DASHBOARD) != null) {
                // Reset the active dashboard cookie.
                setActiveDashboard(null);
            } else {
                // Check the URL Parameter
                if (request.getParameter(REQUEST_DASHBOARD_PAGEID) != null) {
                    Long pageId = null;
                    try {
                        // A value that is not a number is ignored, and the lookup moves on to the
                        // dashboard parameter.
                        pageId = new Long(request.getParameter(REQUEST_DASHBOARD_PAGEID));
                    } catch (NumberFormatException ex) {
                    }

                    if (pageId != null) {
                        // Check if the pageId is part of any dashboard
                        Iterator<Dashboard> iterator = getConfig().getDashboards().values().iterator();
                        Dashboard dashboard = null;
                        while (iterator.hasNext()) {
                            dashboard = iterator.next();
                            // The first page-based dashboard with that page id wins, in map order.
                            if (dashboard.getUsePage()) {
                                if (pageId.equals(dashboard.getPageId())) {
                                    id = dashboard.getIdAsString();
                                    setActiveDashboard(id);
                                    break;
                                }
                            }

                        }
                    }
                }

                // No Page dashboard found.
                if (id == null) {
                    // Check the URL Parameter
                    id = request.getParameter(REQUEST_DASHBOARD_ID);
                    // An id that is not among this request's permitted dashboards falls through to
                    // the cookie.
                    if (StringUtils.isNotBlank(id)
                            && getConfig().getDashboards().containsKey(new DashboardId(id))) {
                        setActiveDashboard(id);

                    } else {
                        // Check the Cookie
                        id = ThemeUtils.getCookieValue(request.getCookies(), ACTIVE_DASHBOARD_COOKIE, null);
                        if (StringUtils.isBlank(id)) {
                            id = null;
                        }
                    }
                }
            }
        }

        // Fall back to the default dashboard
        if (id == null) {
            // Reached on stddb, when nothing matches and there is no cookie, or when no request is
            // bound to the thread.
            id = getDefaultDashboardId(DASHBOARD_GROUP_ID);
        }
        return getDashboard(id);
    }

    private void setActiveDashboard(String id) {
        // A dashboard that is not set to be remembered writes the cookie with a null value instead
        // of its id, as the stddb case does.
        if (id != null) {
            Dashboard ad = getDashboard(id);
            if (!ad.getRememberMeCoockie()) {
                id = null;
            }
        }

        final Cookie c = new Cookie(ACTIVE_DASHBOARD_COOKIE, id);
        c.setMaxAge(COOKIE_EXPIRY);
        // Needs a response bound to the current thread, so this runs only within a web request.
        ServletContextThreadLocal.getResponse().addCookie(c);
    }

    @SuppressWarnings("deprecation")
    public String getDefaultDashboardId(final DashboardGroupId dashboardType) {

        // Without a stored default, the group's type picks the standard id: any group that is not
        // the global one gets the mobile standard id.
        final DashboardId dashboardId = getConfig().getDashboardDefaults().get(dashboardType);
        if (dashboardId != null) {
            return dashboardId.getId();
        } else if (dashboardType instanceof GlobalDashboardGroupId) {
            return CONFLUENCE_STANDARD_DASHBOARD_ID;
        } else {
            return CONFLUENCE_MOBILE_STANDARD_DASHBOARD_ID;
        }
    }

    public void setDefaultDashboard(final String id) {
        final DashboardConfiguration config = getConfig();
        final Dashboard dashboard = getDashboard(id);
        if (dashboard != null) {
            // The dashboard's mobile flag decides which group's default it becomes, replacing the
            // previous default.
            if (dashboard.getMobileDashboard()) {
                config.getDashboardDefaults().remove(DashboardManager.DASHBOARD_MOBILE_GROUP_ID);
                config.getDashboardDefaults().put(DashboardManager.DASHBOARD_MOBILE_GROUP_ID, dashboard.getId());
            } else {
                config.getDashboardDefaults().remove(DashboardManager.DASHBOARD_GROUP_ID);
                config.getDashboardDefaults().put(DashboardManager.DASHBOARD_GROUP_ID, dashboard.getId());
            }
        }
        // Saved even when the id is unknown and nothing changed.
        saveConfig(config);
    }

    @Override
    public String getExportConfigKey() {
        // Names this configuration's section in the export.
        return "gu-dashboards";
    }

    @Override
    public Object getExportConfig() {
        // Exports this request's filtered configuration, so dashboards whose page the content
        // service did not return are left out.
        return this.getConfig();
    }

    @Override
    public Boolean importConfig(final Object configElement) {
        // Any other type is rejected with false. On success no dashboard events are published, and
        // a configuration already loaded in this request is not refreshed. The imported one
        // replaces all dashboards, those this request's user may not view too.
        if (configElement instanceof DashboardConfiguration) {
            final DashboardConfiguration config = (DashboardConfiguration) configElement;
            // Without this, saveConfig would add the parked dashboards from the configuration
            // loaded earlier in this request to the imported one.
            RequestThemeCacheThreadLocal.getRequestCache().remove("dashboard.hidden");
            saveConfig(config);
            return true;
        }
        return false;
    }

    @Override
    public Boolean importConfigForSpace(final Object configElement, final String spaceKey) {
        // The space key is not used, so a space import replaces the global configuration.
        return this.importConfig(configElement);
    }

    private Map<DashboardId, Dashboard> getPermittedDashboards(final Map<DashboardId, Dashboard> allDashboards) {
        // One content lookup runs for each page-based dashboard that is not a Confluence
        // dashboard; only those the lookup does not return are dropped.
        final List<DashboardId> notPermittedDashboardIds = allDashboards.values().stream()
                .filter(dashboard -> dashboard.getUsePage() && !dashboard.isConfluenceDashboard())
                .filter(dashboard -> !this.contentService.find().withId(ContentId.of(dashboard.getPageId())).fetch().isPresent())
                .map(Dashboard::getId)
                .collect(Collectors.toList());

        // Collected into a LinkedHashMap to keep the stored order; the keys come from a map, so
        // the merge function never runs.
        return allDashboards
                .entrySet()
                .stream()
                .filter(entry -> !notPermittedDashboardIds.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o1, o2) -> o2, LinkedHashMap::new));
    }
}
