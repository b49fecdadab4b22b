// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.spring.container.ContainerManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Base of the server's XWork actions. The server creates an action, sets its services by name
 * (setters below), its request parameters, runs validate() (errors give INPUT) and isPermitted(),
 * then the action method.
 */
public abstract class ConfluenceActionSupport {

    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";

    protected PluginAccessor pluginAccessor;
    protected SettingsManager settingsManager;
    protected UserAccessor userAccessor;
    protected LanguageManager languageManager;
    protected SpacePermissionManager spacePermissionManager;

    private final List<String> actionErrors = new ArrayList<String>();
    private final List<String> actionMessages = new ArrayList<String>();
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<String, List<String>>();

    public String execute() throws Exception {
        return SUCCESS;
    }

    public void validate() {
    }

    /** Whether the current user may use the action; every user may use the site's plain actions. */
    public boolean isPermitted() {
        // Every caller, anonymous ones included, is let through in this stub, unlike the server's
        // class, which checks that the current user may use the site.
        return true;
    }

    public static String getTextStatic(String key) {
        return I18nResolver.lookup(key);
    }

    public static String getTextStatic(String key, Object[] args) {
        return I18nResolver.lookup(key, args);
    }

    public String getText(String key) {
        return I18nResolver.lookup(key);
    }

    public String getText(String key, Object[] args) {
        return I18nResolver.lookup(key, args);
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public void addFieldError(String field, String message) {
        List<String> errors = fieldErrors.get(field);
        if (errors == null) {
            errors = new ArrayList<String>();
            fieldErrors.put(field, errors);
        }
        errors.add(message);
    }

    public Collection<String> getActionErrors() {
        return actionErrors;
    }

    public Collection<String> getActionMessages() {
        return actionMessages;
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }

    public boolean hasErrors() {
        return hasActionErrors() || !fieldErrors.isEmpty();
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public ConfluenceUser getRemoteUser() {
        return getAuthenticatedUser();
    }

    public HttpServletRequest getCurrentRequest() {
        return ServletContextThreadLocal.getRequest();
    }

    /** The HTTP session's attributes as a map. */
    public Map<String, Object> getSession() {
        final HttpSession session = getCurrentRequest().getSession();
        return new AbstractMap<String, Object>() {
            @Override
            public Object get(Object key) {
                return session.getAttribute((String) key);
            }

            @Override
            public boolean containsKey(Object key) {
                return get(key) != null;
            }

            @Override
            public Object put(String key, Object value) {
                Object old = get(key);
                session.setAttribute(key, value);
                return old;
            }

            @Override
            public Object remove(Object key) {
                Object old = get(key);
                session.removeAttribute((String) key);
                return old;
            }

            @Override
            public Set<Entry<String, Object>> entrySet() {
                Map<String, Object> copy = new HashMap<String, Object>();
                for (String name : Collections.list(session.getAttributeNames())) {
                    copy.put(name, session.getAttribute(name));
                }
                return copy.entrySet();
            }
        };
    }

    /** The context web fragments shown on this action's page are evaluated in, with the page the request names by "pageId". */
    public WebInterfaceContext getWebInterfaceContext() {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("user", getAuthenticatedUser());
        context.put("action", this);
        String pageId = getCurrentRequest() != null ? getCurrentRequest().getParameter("pageId") : null;
        if (pageId != null) {
            context.put("page", ((PageManager) ContainerManager.getComponent("pageManager")).getById(Long.parseLong(pageId)));
        }
        return new WebInterfaceContext(context);
    }

    /** What the templates know about where the action is: its space and page. */
    public GlobalHelper getHelper() {
        WebInterfaceContext context = getWebInterfaceContext();
        return new GlobalHelper(context.getSpace(), context.getPage());
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setLanguageManager(LanguageManager languageManager) {
        this.languageManager = languageManager;
    }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }
}
