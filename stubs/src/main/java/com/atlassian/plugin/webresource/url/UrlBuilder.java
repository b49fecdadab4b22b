// Stand-in for the wiki server's API.
package com.atlassian.plugin.webresource.url;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the query parameters of a web-resource URL. */
public class UrlBuilder {

    private final Map<String, String> queryString = new LinkedHashMap<String, String>();

    public void addToQueryString(String key, String value) {
        queryString.put(key, value);
    }

    public Map<String, String> getQueryString() {
        return queryString;
    }
}
