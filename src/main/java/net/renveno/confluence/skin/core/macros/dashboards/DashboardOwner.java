package net.renveno.confluence.skin.core.macros.dashboards;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.user.User;

/**
 * Owner of a dashboard.
 */
@SuppressWarnings("deprecation")
@Deprecated
public interface DashboardOwner {

    /**
     * Checks if this owner is the owner of the desired dashboard
     */
    @Deprecated
    Boolean isOwner(User user, PermissionManager permissionManager);

}
