// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A colour scheme that can be changed and saved. */
public class BaseColourScheme implements ColourScheme, Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> colours = new LinkedHashMap<>();

    public BaseColourScheme() {
    }

    /** A copy of the scheme's colours. */
    public BaseColourScheme(ColourScheme scheme) {
        for (String key : ORDERED_KEYS) {
            set(key, scheme.get(key));
        }
    }

    @Override
    public String get(String key) {
        return colours.get(key);
    }

    /** A null or empty colour unsets the key. */
    public void set(String key, String colour) {
        if (colour == null || colour.isEmpty()) {
            colours.remove(key);
        } else {
            colours.put(key, colour);
        }
    }
}
