// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.model;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The link of a web item: a URL (site-relative when it starts with "/") and an element id. */
public class WebLink {

    private final String url;
    private final String id;

    public WebLink(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The URL, with the request's context path before a site-relative URL. */
    public String getDisplayableUrl(HttpServletRequest request, Map<String, Object> context) {
        return request != null && url.startsWith("/") ? request.getContextPath() + url : url;
    }
}
