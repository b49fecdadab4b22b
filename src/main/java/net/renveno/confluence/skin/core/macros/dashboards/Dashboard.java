/*
 * Serializable model of one dashboard: its title, either wiki markup content or a page id to
 * render, visibility, the remember-me flag and whether it is a mobile dashboard. Two reserved ids
 * from DashboardManager mark the built-in Confluence dashboards. For those dashboards the title is
 * stored as empty when it equals a default name, and a localized name is shown instead. Equality
 * and hash code depend on the title alone, not on the id. The deprecated owner and date fields are
 * kept as plain data; only currentUserHasEditPermission reads the owner.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Dashboard implements Serializable {

    /**
     * Starts as "" and setTitle never stores null, which hashCode relies on.
     */
    private String title = "";
    @Deprecated
    private DashboardOwner dashboardOwner = null;
    @Deprecated
    private String modifiedBy = null;
    @Deprecated
    private Date created = null;
    @Deprecated
    private Date modified = null;
    private String content = "";
    private DashboardId id;
    private Boolean visible = true;
    private List<String> groups = new ArrayList<String>();
    private Boolean rememberMeCoockie = true;
    private Long pageId;
    /**
     * null means "not decided yet"; getUsePage derives it on first read.
     */
    private Boolean usePage = null;
    private Boolean mobileDashboard = false;

    /**
     * Leaves id null until setId is called; getIdAsString and isConfluenceDashboard read the id,
     * so it must be set before they run.
     */
    public Dashboard() {
    }

    public Dashboard(String id) {
        this.id = new DashboardId(id);
    }

    /**
     * An empty title on a built-in dashboard is replaced by localized text: a mobile one shows the
     * "dashboard.name" text, any other the "activity.name" text. A non-empty title is returned as
     * stored.
     */
    public String getTitle() {
        if (StringUtils.isEmpty(title)
                && this.isConfluenceDashboard()
                && getMobileDashboard()) {
            return ConfluenceActionSupport.getTextStatic("dashboard.name");
        } else
        if (StringUtils.isEmpty(title)
                && this.isConfluenceDashboard()) {
            return ConfluenceActionSupport.getTextStatic("activity.name");
        } else {
            return title;
        }
    }

    /**
     * A null title leaves the current one unchanged. This keeps title non-null, which hashCode
     * relies on. A built-in dashboard given its localized default name keeps no fixed title.
     */
    public void setTitle(String title) {
        if (title != null) {
            if (this.isConfluenceDashboard()
                    && (!title.trim().equals(ConfluenceActionSupport.getTextStatic("activity.name"))
                    && !title.trim().equals(ConfluenceActionSupport.getTextStatic("dashboard.name")))) {
                this.title = title;
            } else
            if (!this.isConfluenceDashboard()) {
                this.title = title;
            } else {
                this.title = "";
            }
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public DashboardId getId() {
        return this.id;
    }

    public String getIdAsString() {
        return this.id.getId();
    }

    public List<String> getGroups() {
        return this.groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    @Override
    public int hashCode() {
        // Two dashboards with equal titles are equal and share a hash, even when their ids differ.
        return title.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Dashboard other = (Dashboard) obj;
        if ((this.title == null) ? (other.title != null) : !this.title.equals(other.title)) {
            return false;
        }
        return true;
    }

    public void setId(DashboardId id) {
        this.id = id;
    }

    @Deprecated
    public Boolean currentUserHasEditPermission(PermissionManager permissionManager) {
        // A dashboard with no owner is editable by anyone.
        if (this.dashboardOwner != null) {
            return this.dashboardOwner.isOwner(AuthenticatedUserThreadLocal.getUser(), permissionManager);
        } else {
            return true;
        }
    }

    @Deprecated
    public DashboardOwner getDashboardOwner() {
        return dashboardOwner;
    }

    @Deprecated
    public void setDashboardOwner(DashboardOwner dashboardOwner) {
        this.dashboardOwner = dashboardOwner;
    }

    public Boolean getRememberMeCoockie() {
        return this.rememberMeCoockie;
    }

    public void setRememberMeCoockie(Boolean rememberMeCoockie) {
        this.rememberMeCoockie = rememberMeCoockie;
    }

    public Long getPageId() {
        return this.pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public Boolean getUsePage() {
        // The value is derived once and then cached. For example, with content "" and usePage
        // never set, this returns true and keeps returning true even if content is filled in
        // later.
        if (this.usePage == null) {
            this.usePage = StringUtils.isEmpty(this.content);
        }
        return this.usePage;
    }

    public void setUsePage(Boolean usePage) {
        this.usePage = usePage;
    }

    /**
     * True for either reserved id. The mobile flag, not the id, is what getTitle uses to choose
     * the display name.
     */
    public Boolean isConfluenceDashboard() {
        return DashboardManager.CONFLUENCE_STANDARD_DASHBOARD_ID.equals(this.getIdAsString())
                || DashboardManager.CONFLUENCE_MOBILE_STANDARD_DASHBOARD_ID.equals(this.getIdAsString());
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getMobileDashboard() {
        return mobileDashboard;
    }

    public void setMobileDashboard(Boolean mobileDashboard) {
        this.mobileDashboard = mobileDashboard;
    }
}
