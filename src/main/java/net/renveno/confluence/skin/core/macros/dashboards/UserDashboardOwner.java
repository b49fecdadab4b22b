/*
 * Grants ownership when the stored user name equals the checked user's name, or when the checked
 * user is a Confluence administrator.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

@Deprecated
public class UserDashboardOwner implements DashboardOwner {

    private String username;

    public UserDashboardOwner() {
        username = AuthenticatedUserThreadLocal.getUsername();
    }

    public UserDashboardOwner(String username) {
        this.username = username;
    }

    @Override
    public Boolean isOwner(User user, PermissionManager permissionManager) {
        // A null stored name, which the no-argument constructor can leave, denies even
        // administrators.
        if (getUsername() != null) {
            return getUsername().equals(user.getName()) || permissionManager.isConfluenceAdministrator(user);
        }
        return false;
    }

    public String getUsername() {
        return username;
    }

}
