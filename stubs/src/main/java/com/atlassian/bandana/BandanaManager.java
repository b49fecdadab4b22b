// Stand-in for the wiki server's API.
package com.atlassian.bandana;

import java.util.HashMap;
import java.util.Map;

/** Plug-in settings, kept per context and key. */
public class BandanaManager {
    private final Map<BandanaContext, Map<String, Object>> values = new HashMap<>();

    public void setValue(BandanaContext context, String key, Object value) {
        values.computeIfAbsent(context, c -> new HashMap<>()).put(key, value);
    }

    /** The value in the context or, if it has none, in its parent contexts. */
    public Object getValue(BandanaContext context, String key) {
        return getValue(context, key, true);
    }

    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        for (BandanaContext c = context; c != null; c = lookUp && c.hasParentContext() ? c.getParentContext() : null) {
            Map<String, Object> contextValues = values.get(c);
            if (contextValues != null && contextValues.containsKey(key)) {
                return contextValues.get(key);
            }
        }
        return null;
    }

    public void removeValue(BandanaContext context, String key) {
        Map<String, Object> contextValues = values.get(context);
        if (contextValues != null) {
            contextValues.remove(key);
        }
    }
}
