// Stand-in for the wiki server's API.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.HashMap;
import java.util.Map;

/**
 * The context web fragments are shown in, over a context map: "user" (else the logged-in user),
 * "page", "space" (else the page's space) and any other parameters.
 */
public class WebInterfaceContext {

    private final Map<String, Object> params;

    public WebInterfaceContext(Map<String, Object> params) {
        this.params = new HashMap<String, Object>(params);
    }

    public ConfluenceUser getCurrentUser() {
        Object user = params.get("user");
        return user instanceof ConfluenceUser ? (ConfluenceUser) user : AuthenticatedUserThreadLocal.get();
    }

    public AbstractPage getPage() {
        Object page = params.get("page");
        return page instanceof AbstractPage ? (AbstractPage) page : null;
    }

    public Space getSpace() {
        Object space = params.get("space");
        if (space instanceof Space) {
            return (Space) space;
        }
        return getPage() != null ? getPage().getSpace() : null;
    }

    public String getSpaceKey() {
        return getSpace() != null ? getSpace().getKey() : null;
    }

    public Object getParameter(String key) {
        return params.get(key);
    }

    public boolean hasParameter(String key) {
        return params.containsKey(key);
    }

    /** The context as a map, with the current user, page and space under their keys. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>(params);
        map.put("user", getCurrentUser());
        map.put("page", getPage());
        map.put("space", getSpace());
        return map;
    }
}
