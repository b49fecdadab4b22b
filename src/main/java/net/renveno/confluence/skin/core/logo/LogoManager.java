package net.renveno.confluence.skin.core.logo;

import com.atlassian.confluence.user.ConfluenceUser;

/**
 * Space logos and user avatars.
 */
public interface LogoManager {

    /**
     * The space's logo, else the global logo; null for an unknown space.
     */
    Logo getSpaceLogo(String spaceKey);

    /**
     * The user's avatar, or null when there is no such user or the viewer may not see the user.
     */
    Logo getUserLogo(ConfluenceUser user, ConfluenceUser viewer);

    Logo getUserLogo(String username, ConfluenceUser viewer);

}
