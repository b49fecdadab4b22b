package net.renveno.confluence.skin.core.macros.dashboards;

import java.io.Serializable;

/**
 * Key of a dashboard group; groups with the same getId() are equal.
 */
public abstract class DashboardGroupId implements Serializable {

    public abstract String getId();

    @Override
    public boolean equals(Object o) {
        return o instanceof DashboardGroupId && getId().equals(((DashboardGroupId) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}
