// Stand-in for the wiki server's API.
package com.atlassian.plugin.webresource.condition;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

/**
 * A web-resource condition in two steps: when the page is built it writes what it needs into the
 * resource URL; when the resource is served it decides from that URL alone.
 */
public interface UrlReadingCondition {

    void init(Map<String, String> params) throws PluginParseException;

    void addToUrl(UrlBuilder urlBuilder);

    boolean shouldDisplay(QueryParams params);
}
