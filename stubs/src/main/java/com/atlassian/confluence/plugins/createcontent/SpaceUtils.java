// Stand-in for the wiki server's API.
package com.atlassian.confluence.plugins.createcontent;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.user.User;

public class SpaceUtils {
    /** Whether the user may edit in at least one space. */
    public static boolean hasEditableSpaces(User user, SpaceManager spaceManager) {
        return !spaceManager.getSpacesEditableByUser(user).isEmpty();
    }
}
