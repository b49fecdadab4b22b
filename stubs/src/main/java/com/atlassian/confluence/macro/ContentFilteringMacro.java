// Stand-in for the wiki server's API.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Base of macros that work on a MacroExecutionContext built from the call.
 */
public abstract class ContentFilteringMacro extends BaseMacro {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        PageContext pageContext = renderContext instanceof PageContext ? (PageContext) renderContext : new PageContext();
        return execute(new MacroExecutionContext(parameters, body, pageContext));
    }

    protected abstract String execute(MacroExecutionContext ctx) throws MacroException;
}
