// Stand-in for the wiki server's API.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

/**
 * Base of the macros of the old (wiki) renderer.
 */
public abstract class BaseMacro {

    public boolean isInline() {
        return false;
    }

    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();

    @SuppressWarnings("rawtypes")
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
