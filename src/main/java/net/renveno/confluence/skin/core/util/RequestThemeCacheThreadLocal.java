/*
 * Keeps a per-thread map that serves as a request cache, keyed by the string constants declared
 * here, together with a Timer for elapsed-time log lines. The map stays in place until
 * setRequestCache or clearRequestCache replaces it. A reused thread therefore keeps old entries
 * unless something clears them.
 */
package net.renveno.confluence.skin.core.util;

import java.util.HashMap;
import java.util.Map;

public class RequestThemeCacheThreadLocal {

    public static final String THEME_CONFIG = "theme.config";
    public static final String MENU_CONFIG = "menu.config";
    public static final String DASHBOARD_CONFIG = "dashboard.config";
    public static final String TIMING = "timing";

    private static final ThreadLocal<Map> threadLocal = new ThreadLocal<>();

    /**
     * Creates the map on first use and stores a Timer under TIMING. A map installed through
     * setRequestCache is returned as given, so it holds no Timer unless one is put in.
     */
    public static Map getRequestCache() {
        if (threadLocal.get() == null) {
            threadLocal.set(new HashMap<>());
            threadLocal.get().put(TIMING, new Timer(RequestThemeCacheThreadLocal.class, "Timing"));
        }
        return threadLocal.get();
    }

    /**
     * Returns the empty string whenever no Timer is stored under TIMING.
     */
    public static String log(String message) {
        Object o = getRequestCache().get(TIMING);
        if (o instanceof Timer) {
            return ((Timer) o).log(message);
        }
        return "";
    }

    public static void setRequestCache(Map requestCache) {
        threadLocal.set(requestCache);
    }

    public static void clearRequestCache() {
        setRequestCache(null);
    }
}
