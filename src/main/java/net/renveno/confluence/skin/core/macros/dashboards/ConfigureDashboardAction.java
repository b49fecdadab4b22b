/*
 * Web action behind the dashboard settings: it lists dashboards, fills and saves the edit form,
 * reorders, shows or hides, removes and sets the default dashboard. Request parameters arrive
 * through the @ParameterSafe setters as plain strings, validate checks them, and each do-method
 * reads those fields and writes through the dashboard manager from guThemeHelper. Each do-method
 * requires a security token and, when it succeeds, puts "result" = "ok" into jsonResult, which
 * getBean hands back as the response. updateDashboard copies a stored dashboard into the same
 * fields so a form can show them, and doUpdateDashboard writes them back.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class ConfigureDashboardAction extends ReadonlyAwareAction implements
        Beanable {

    /**
     * Response map handed out by getBean and getJsonResult. It is the same instance for both, and
     * it stays empty unless a do-method succeeds.
     */
    private final HashMap<String, Object> jsonResult = new HashMap<String, Object>();
    /**
     * Loaded lazily by the getters below. An empty list counts as "not loaded yet", so if the
     * manager has no dashboards it is asked again on every call.
     */
    private List<Dashboard> dashboards = new ArrayList<Dashboard>();
    private List<Dashboard> mobileDashboards = new ArrayList<Dashboard>();
    private GuThemeHelper guThemeHelper;
    private PageManager pageManager;
    private String identifier;
    private String wikiMarkup;
    private String title;
    /**
     * Form flags are kept as the strings "true"/"false" because they come straight from request
     * parameters. These defaults apply when a request leaves them out. usePage "true" means the
     * content comes from pageId rather than wikiMarkup.
     */
    private String usePage = "true";
    private Long pageId;
    private String rememberMeCookie = "true";
    private String standardDashboard = "false";
    /**
     * Set only from a stored dashboard in updateDashboard, or through its setter.
     */
    private Boolean isConfluenceDashboard = false;
    private String visible;
    private String dashboardOrder;
    private String mobileDashboard;

    @Override
    public String execute() throws Exception {
        // The license check runs before the read-only check, so an expired license is reported
        // even while read-only mode is on.
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }
        if (isReadOnlyModeEnabled()) {
            return "readonly";
        }
        return SUCCESS;
    }

    public List<Dashboard> getDashboards() {
        if (this.dashboards.isEmpty()) {
            this.dashboards = this.guThemeHelper.getDashboardManager().getDashboards();
        }
        return this.dashboards;
    }
    
    public List<Dashboard> getMobileDashboards() {
        if (this.mobileDashboards.isEmpty()) {
            this.mobileDashboards = this.guThemeHelper.getDashboardManager().getMobileDashboards();
        }
        return this.mobileDashboards;
    }

    /**
     * Compares the dashboard's id with the default of its own group: a mobile dashboard is checked
     * against the mobile group's default, any other against the standard group's default. An
     * unknown identifier or a group with no default gives false, so the result is never null.
     */
    public Boolean isDefaultDashboard(String identifier) {
        final Dashboard dashboard = this.guThemeHelper.getDashboardManager().getDashboard(identifier);
        if (dashboard != null) {
            String defaultDashboard;
            if (dashboard.getMobileDashboard()) {
                defaultDashboard = this.guThemeHelper.getDashboardManager().getDefaultDashboardId(DashboardManager.DASHBOARD_MOBILE_GROUP_ID);
            }
            else {
                defaultDashboard = this.guThemeHelper.getDashboardManager().getDefaultDashboardId(DashboardManager.DASHBOARD_GROUP_ID);                
            }
            if (defaultDashboard != null) {
                return defaultDashboard.equals(dashboard.getIdAsString());
            }
        }
        return false;
    }

    @Override
    public void validate() {
        super.validate();
        // The two built-in Confluence dashboards skip every field check, so they can be saved
        // without a title or page.
        if (DashboardManager.CONFLUENCE_STANDARD_DASHBOARD_ID.equals(this.identifier)
                || DashboardManager.CONFLUENCE_MOBILE_STANDARD_DASHBOARD_ID.equals(this.identifier)) {
            return;
        }
        if (StringUtils.isBlank(this.title)) {
            this.addFieldError("title", this.getText("gu.dashboards.error.title.missing"));
        }
        // An empty usePage is an error. Any value other than "true", such as "false", skips the
        // page check, because the wiki markup is used instead.
        if (StringUtils.isEmpty(this.usePage)) {
            this.addFieldError("usePage", this.getText("gu.dashboards.error.usePage.missing"));
        } else if ("true".equals(this.usePage)) {
            // validate if the page exists
            Page page = null;
            // A lookup that throws is handled the same way as a page that does not exist: both end
            // in the pageId field error.
            try {
                page = this.pageManager.getPage(this.pageId);
            } catch (Exception e) {
                // page stays null, the field error is added below
            }
            if (page == null) {
                this.addFieldError("pageId", this.getText("gu.dashboards.error.pageId.missing"));
            }
        }
    }

    @RequireSecurityToken(true)
    public String doUpdateDefault() throws Exception {
        // Only checks that an identifier was given; whether it names a dashboard is left to the
        // manager.
        if (StringUtils.isNotEmpty(this.identifier)) {
            this.guThemeHelper.getDashboardManager().setDefaultDashboard(this.identifier);
            this.jsonResult.put("result", "ok");
            return "success";
        } else {
            return "error";
        }
    }

    /**
     * Takes comma-separated ids, trims them and skips blanks and unknown ids, so "a, ,b" becomes
     * [a, b]. The LinkedHashMap keeps the list order. A repeated id keeps the position of its first
     * appearance.
     */
    @RequireSecurityToken(true)
    public String doReorder() throws Exception {
        if (StringUtils.isNotBlank(this.dashboardOrder)) {
            Map<DashboardId, Dashboard> newDashboardsMap = new LinkedHashMap<DashboardId, Dashboard>();
            // split keeps inner empty pieces, as in "a,,b", and drops trailing ones. The blank
            // check below skips any that remain.
            String[] dashboardOrderArray = this.dashboardOrder.split(",");
            for (int i = 0; i < dashboardOrderArray.length; i++) {
                String dashboardId = dashboardOrderArray[i].trim();
                if (StringUtils.isNotBlank(dashboardId)) {
                    final Dashboard dashboard = this.guThemeHelper.getDashboardManager().getDashboard(dashboardId);
                    if (dashboard != null) {
                        newDashboardsMap.put(dashboard.getId(), dashboard);
                    }
                }
            }
            // If no id resolved to a dashboard, the stored configuration is left untouched and
            // "error" is returned.
            if (!newDashboardsMap.isEmpty()) {
                // The whole dashboard map is replaced, so only the dashboards named in the order
                // string stay in the saved configuration, besides those the user may not view.
                DashboardConfiguration config = this.guThemeHelper.getDashboardManager().getConfig();
                config.setDashboards(newDashboardsMap);
                this.guThemeHelper.getDashboardManager().saveConfig(config);
                this.jsonResult.put("result", "ok");
                return "success";
            }
        }
        return "error";
    }

    /**
     * Fills the form fields from a stored dashboard. Boolean.toString gives "true"/"false", which
     * matches the string checks used elsewhere. With no identifier, or one no dashboard has, it sets
     * the defaults for a new dashboard instead.
     */
    public String updateDashboard() throws Exception {
        final Dashboard dashboard = StringUtils.isNotEmpty(this.identifier) ? this.guThemeHelper.getDashboardManager().getDashboard(this.identifier) : null;
        if (dashboard != null) {
            this.title = dashboard.getTitle();
            this.wikiMarkup = dashboard.getContent();
            // getUsePage can be derived from whether the content is empty when the flag was never
            // stored.
            this.usePage = dashboard.getUsePage().toString();
            this.rememberMeCookie = dashboard.getRememberMeCoockie().toString();
            this.pageId = dashboard.getPageId();
            this.isConfluenceDashboard = dashboard.isConfluenceDashboard();
            this.visible = dashboard.getVisible().toString();
            this.mobileDashboard = dashboard.getMobileDashboard().toString();
        } else {
            this.rememberMeCookie = "true";
            this.visible = "true";
            // A mobileDashboard value sent with the request is kept for a new dashboard, so a form
            // opened for a mobile dashboard stays mobile.
            if (StringUtils.isBlank(this.mobileDashboard)) {
                this.mobileDashboard = "false";
            }
        }
        return SUCCESS;
    }

    @RequireSecurityToken(true)
    public String doUpdateDashboard() throws Exception {
        Dashboard dashboard = null;
        if (StringUtils.isNotEmpty(this.identifier)) {
            dashboard = this.guThemeHelper.getDashboardManager().getDashboard(this.identifier);
        }
        if (dashboard == null) {
            // An identifier that names no dashboard is not reused; the new dashboard gets a
            // freshly generated id.
            dashboard = new Dashboard(ThemeUtils.generateUniqueId());
        }
        dashboard.setTitle(this.title);
        dashboard.setContent(this.wikiMarkup);
        dashboard.setPageId(this.pageId);
        // Mobile dashboards are forced to always use a page, never use the remember-me cookie and
        // always be visible. For example, with mobileDashboard "true" and usePage "false", usePage
        // is still saved as true.
        dashboard.setUsePage("true".equals(this.usePage) || isMobileDashboard());
        // For rememberMeCookie and visible only presence counts, not the text: any non-empty value
        // sets the flag.
        dashboard.setRememberMeCoockie(StringUtils.isNotEmpty(this.rememberMeCookie) && !isMobileDashboard());
        dashboard.setVisible(StringUtils.isNotEmpty(this.visible) || isMobileDashboard());
        // The request can only switch the mobile flag on; a dashboard that is already mobile stays
        // mobile.
        dashboard.setMobileDashboard(isMobileDashboard() || dashboard.getMobileDashboard());
        this.guThemeHelper.getDashboardManager().updateDashboard(dashboard);
        // The dashboard is saved first, so setDefaultDashboard receives the id of a stored
        // dashboard, including one just created.
        if ("true".equals(this.standardDashboard)) {
            this.guThemeHelper.getDashboardManager().setDefaultDashboard(dashboard.getIdAsString());
        }
        this.jsonResult.put("result", "ok");
        return "success";
    }

    @RequireSecurityToken(true)
    public String doUpdateVisible() throws Exception {
        if (StringUtils.isNotEmpty(this.identifier)) {
            final Dashboard dashboard = this.guThemeHelper.getDashboardManager().getDashboard(this.identifier);
            if (dashboard != null) {
                // Anything but the exact string "true" hides the dashboard. The response also
                // returns the stored visibility so the caller can update its display.
                dashboard.setVisible("true".equals(this.visible));
                this.guThemeHelper.getDashboardManager().updateDashboard(dashboard);
                this.jsonResult.put("result", "ok");
                this.jsonResult.put("visible", dashboard.getVisible());
                return "success";
            }
        }
        // An empty or unknown identifier returns "input" rather than "error".
        return "input";
    }

    @RequireSecurityToken(true)
    public String doRemoveDashboard() throws Exception {
        // The identifier is passed on unchecked, and "ok" is reported whatever the manager did
        // with it.
        this.guThemeHelper.getDashboardManager().removeDashboard(this.identifier);
        this.jsonResult.put("result", "ok");
        return "success";
    }

    /**
     * Beanable hook: the jsonResult map becomes the response body of the action.
     */
    public Object getBean() {
        return this.jsonResult;
    }

    public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public HashMap<String, Object> getJsonResult() {
        return this.jsonResult;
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

    public String getUsePage() {
        return this.usePage;
    }

    @ParameterSafe
    public void setUsePage(String usePage) {
        this.usePage = usePage;
    }

    public Long getPageId() {
        return this.pageId;
    }

    @ParameterSafe
    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getRememberMeCookie() {
        return this.rememberMeCookie;
    }

    @ParameterSafe
    public void setRememberMeCookie(String rememberMeCookie) {
        this.rememberMeCookie = rememberMeCookie;
    }

    public String getStandardDashboard() {
        return this.standardDashboard;
    }

    @ParameterSafe
    public void setStandardDashboard(String standardDashboard) {
        this.standardDashboard = standardDashboard;
    }

    public String getWikiMarkup() {
        return this.wikiMarkup;
    }

    @ParameterSafe
    public void setWikiMarkup(String wikiMarkup) {
        this.wikiMarkup = wikiMarkup;
    }

    /**
     * Delegates loading the page for pageId and rendering it as JSON to ThemeUtils.
     */
    public String getWikiPageAsJson() {
        return ThemeUtils.getWikiPageAsJson(this.pageManager, this.pageId);
    }

    public Boolean getIsConfluenceDashboard() {
        return this.isConfluenceDashboard;
    }

    public void setIsConfluenceDashboard(Boolean isConfluenceDashboard) {
        this.isConfluenceDashboard = isConfluenceDashboard;
    }

    public String getVisible() {
        return this.visible;
    }

    @ParameterSafe
    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getDashboardOrder() {
        return this.dashboardOrder;
    }

    @ParameterSafe
    public void setDashboardOrder(String dashboardOrder) {
        this.dashboardOrder = dashboardOrder;
    }

    public String getMobileDashboard() {
        return mobileDashboard;
    }

    @ParameterSafe
    public void setMobileDashboard(String mobileDashboard) {
        this.mobileDashboard = mobileDashboard;
    }
    
    /**
     * Only the exact string "true" counts as mobile; null or any other text is false.
     */
    private Boolean isMobileDashboard() {
        return "true".equals(this.mobileDashboard);
    }
}
