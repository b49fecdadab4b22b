/*
 * Identifies the mobile default-dashboard group, using this class's fully qualified name as its
 * id.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

public class MobilelDashboardGroupId extends DashboardGroupId {

    @Override
    public String getId() {
        return MobilelDashboardGroupId.class.getName();
    }

}
