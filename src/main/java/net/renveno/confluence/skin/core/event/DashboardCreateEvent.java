/*
 * Marks a dashboard creation; it adds nothing to AbstractDashboardEvent, so its JSON is the same.
 */
package net.renveno.confluence.skin.core.event;

import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;

public class DashboardCreateEvent extends AbstractDashboardEvent {

    public DashboardCreateEvent(Dashboard eventObject) {
        super(eventObject);
    }
}
