// Stand-in for the wiki server's API.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

import java.util.Map;

/**
 * One macro call: its parameters, body and page context.
 */
public class MacroExecutionContext {

    private final Map<String, String> params;
    private final String body;
    private final PageContext pageContext;

    public MacroExecutionContext(Map<String, String> params, String body, PageContext pageContext) {
        this.params = params;
        this.body = body;
        this.pageContext = pageContext;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getBody() {
        return body;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    /** The content the macro is on, or null. */
    public ContentEntityObject getContent() {
        return pageContext == null ? null : pageContext.getEntity();
    }
}
