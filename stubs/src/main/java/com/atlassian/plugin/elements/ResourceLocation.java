// Stand-in for the wiki server's API.
package com.atlassian.plugin.elements;

import java.util.Map;

/** Where a named resource of a module lives (a class-path location). */
public class ResourceLocation {

    private final String location;
    private final String name;
    private final String type;
    private final Map<String, String> params;

    public ResourceLocation(String location, String name, String type, Map<String, String> params) {
        this.location = location;
        this.name = name;
        this.type = type;
        this.params = params;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getParameter(String key) {
        return params.get(key);
    }
}
