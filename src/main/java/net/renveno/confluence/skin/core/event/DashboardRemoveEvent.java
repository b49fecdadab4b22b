/*
 * Marks a dashboard removal; it adds nothing to AbstractDashboardEvent, so its JSON is the same.
 */
package net.renveno.confluence.skin.core.event;

import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;

public class DashboardRemoveEvent extends AbstractDashboardEvent {

    public DashboardRemoveEvent(Dashboard eventObject) {
        super(eventObject);
    }
}
