// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.model;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The link of a web item: a URL (site-relative when it starts with "/"; velocity on the context) and an element id. */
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
        String rendered = url.contains("$") ? VelocityUtils.getRenderedContent(url, context) : url;
        return request != null && rendered.startsWith("/") ? request.getContextPath() + rendered : rendered;
    }
}
