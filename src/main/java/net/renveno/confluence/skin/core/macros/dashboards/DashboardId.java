/*
 * Immutable string key for dashboards, compared by value.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import java.io.Serializable;

/**
 * Key of a dashboard; two ids with the same string are equal.
 */
public class DashboardId implements Serializable {

    private final String id;

    public DashboardId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // A null id equals only another null id, and hashCode gives 0 for it, so null keys stay
        // consistent in hash maps.
        return o instanceof DashboardId && (id == null ? ((DashboardId) o).id == null : id.equals(((DashboardId) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
