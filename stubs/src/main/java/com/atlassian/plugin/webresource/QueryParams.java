// Stand-in for the wiki server's API.
package com.atlassian.plugin.webresource;

import java.util.HashMap;
import java.util.Map;

/** The query parameters of a web-resource URL, as url-reading conditions added them. */
public class QueryParams {

    private final Map<String, String> params;

    public QueryParams(Map<String, String> params) {
        this.params = new HashMap<String, String>(params);
    }

    public String get(String key) {
        return params.get(key);
    }
}
