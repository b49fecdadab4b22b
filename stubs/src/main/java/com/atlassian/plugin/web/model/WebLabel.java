// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.model;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** The label of a web item or section: an i18n key. */
public class WebLabel {

    private final String key;

    public WebLabel(String key) {
        this.key = key;
    }

    public String getDisplayableLabel(HttpServletRequest request, Map<String, Object> context) {
        return I18nResolver.lookup(key);
    }
}
