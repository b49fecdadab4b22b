/*
 * Serializable container for the saved dashboard setup: the dashboards keyed by id, the default
 * dashboard of each group, and deprecated subscription lists per group. Lookups by string wrap the
 * string in a new DashboardId, so they depend on how DashboardId compares. The dashboard map is a
 * LinkedHashMap, so its iteration order is the dashboard order.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DashboardConfiguration implements Serializable {

    private Map<DashboardGroupId, List<DashboardId>> dashboardSubscriptions = new HashMap<DashboardGroupId, List<DashboardId>>();
    private Map<DashboardId, Dashboard> dashboards = new LinkedHashMap<DashboardId, Dashboard>();
    private Map<DashboardGroupId, DashboardId> dashboardDefaults = new HashMap<DashboardGroupId, DashboardId>();

    @Deprecated
    public void setDashboardSubscriptions(DashboardGroupId id, List<DashboardId> dashboardSubscriptions) {
        this.getDashboardSubscriptions().put(id, dashboardSubscriptions);
    }

    public Dashboard getDashboard(String identifier) {
        DashboardId dashboardId = new DashboardId(identifier);
        // Returns null when no dashboard has that id.
        return this.getDashboards().get(dashboardId);
    }

    public void updateDashboard(Dashboard dashboard) {
        // Putting an existing id replaces that entry but keeps its place in the order; a new id is
        // added at the end.
        this.getDashboards().put(dashboard.getId(), dashboard);
    }

    /**
     * Also removes every group default that points at this dashboard, so no group is left with a
     * default that no longer exists.
     */
    public void removeDashboard(Dashboard dashboard) {
        this.getDashboards().remove(dashboard.getId());

        // Entries are removed through the iterator, because removing from the map while looping
        // over its key set would throw ConcurrentModificationException.
        Iterator<DashboardGroupId> iterator = this.getDashboardDefaults().keySet().iterator();
        while (iterator.hasNext()) {
            DashboardGroupId groupId = iterator.next();
            if (dashboard.getId().equals(this.getDashboardDefaults().get(groupId))) {
                iterator.remove();
            }
        }
    }

    public void setDashboards(Map<DashboardId, Dashboard> dashboards) {
        // Stores the given map itself. Its iteration order becomes the dashboard order, which is
        // how a reordered map takes effect.
        this.dashboards = dashboards;
    }

    @Deprecated
    public Map<DashboardGroupId, List<DashboardId>> getDashboardSubscriptions() {
        return dashboardSubscriptions;
    }

    public Map<DashboardId, Dashboard> getDashboards() {
        return dashboards;
    }

    public Map<DashboardGroupId, DashboardId> getDashboardDefaults() {
        return dashboardDefaults;
    }

    public void setDashboardDefaults(Map<DashboardGroupId, DashboardId> dashboardDefaults) {
        this.dashboardDefaults = dashboardDefaults;
    }


}
