// Stand-in for the wiki server's API.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.filters.ServletContextThreadLocal;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for macros that render velocity templates.
 */
public class MacroUtils {

    private static final Map<String, Object> CONTEXT_ITEMS = new HashMap<String, Object>();

    /** A plug-in's velocity-context-item: the object every default velocity context holds under the key. */
    public static void addVelocityContextItem(String contextKey, Object item) {
        CONTEXT_ITEMS.put(contextKey, item);
    }

    /**
     * A new velocity context with the plug-ins' context items and the server's objects: "generalUtil",
     * "action" (texts), "req" (the current request, may be null) and "remoteUser" (may be null).
     */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<String, Object>(CONTEXT_ITEMS);
        context.put("generalUtil", new GeneralUtil());
        context.put("action", getConfluenceActionSupport());
        context.put("req", ServletContextThreadLocal.getRequest());
        context.put("remoteUser", AuthenticatedUserThreadLocal.get());
        return context;
    }

    /** An action support object, for its texts and helpers in templates. */
    public static ConfluenceActionSupport getConfluenceActionSupport() {
        return new ConfluenceActionSupport() {
        };
    }
}
