package net.renveno.confluence.skin.core.filter;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells requests for the wiki's mobile view apart.
 */
public final class MobileUtils {

    /**
     * Path prefix of the wiki's mobile view.
     */
    public static final String MOBILE_PATH = "/plugins/servlet/mobile";

    private static final Pattern PHONE_AGENT = Pattern.compile(
            "iPhone|iPod|Android.*Mobile|Windows Phone|BlackBerry|Opera Mini|IEMobile");

    private MobileUtils() {
    }

    /**
     * True for a request under the mobile path, or from a phone's browser.
     */
    public static boolean isMobileViewRequest(HttpServletRequest request) {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        if (path.startsWith(MOBILE_PATH)) {
            return true;
        }
        String userAgent = request.getHeader("User-Agent");
        return userAgent != null && PHONE_AGENT.matcher(userAgent).find();
    }
}
