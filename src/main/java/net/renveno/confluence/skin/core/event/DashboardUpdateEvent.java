/*
 * Marks a dashboard update; it adds nothing to AbstractDashboardEvent, so its JSON is the same.
 */
package net.renveno.confluence.skin.core.event;

import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;

public class DashboardUpdateEvent extends AbstractDashboardEvent {

    public DashboardUpdateEvent(Dashboard eventObject) {
        super(eventObject);
    }
}
