// Stand-in for the wiki server's API.
package com.atlassian.confluence.util;

import com.atlassian.confluence.util.velocity.VelocityUtils;

/**
 * Theme and layout helpers.
 */
public class LayoutHelper {

    /** After a theme or design change: the loaded layout templates are read again. */
    public static void flushThemeComponents(String spaceKey) {
        VelocityUtils.flushTemplates();
    }
}
