// Stand-in for the wiki server's API.
package com.atlassian.sal.api.timezone;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;

import java.util.TimeZone;

public class TimeZoneManager {

    private final UserAccessor userAccessor;

    public TimeZoneManager(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    /** The logged-in user's time zone from their preferences, else the server's default zone. */
    public TimeZone getUserTimeZone() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        ConfluenceUserPreferences preferences = user == null ? null : userAccessor.getConfluenceUserPreferences(user);
        if (preferences == null || preferences.getTimeZone() == null) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(preferences.getTimeZone().getID());
    }
}
