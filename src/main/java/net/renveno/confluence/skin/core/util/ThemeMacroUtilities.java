/*
 * Builds repeatable element IDs for macro output from the macro class, the page being rendered and
 * the macro parameters.
 */
package net.renveno.confluence.skin.core.util;

import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.Map;

public class ThemeMacroUtilities {

    private ThemeMacroUtilities() {

    }

    public static String createUniqueID(Class className, MacroExecutionContext ctx) {
        return createUniqueID(className, ctx.getPageContext(), ctx.getParams());
    }

    /**
     * The ID is the class simple name, then the entity ID when the context is a PageContext with
     * an entity, then the absolute value of the parameter map hash plus the class hash. For
     * example, class Foo on page 123 gives "Foo_123_" followed by that number, so equal parameters
     * on one page give equal IDs.
     */
    public static String createUniqueID(Class className, RenderContext context, Map<String, String> macroParams) {
        String defaultID = className.getSimpleName() + "_";
        if (context instanceof PageContext) {
            PageContext ctx = ((PageContext) context);
            if (ctx.getEntity() != null) {
                defaultID += ctx.getEntity().getIdAsString() + "_";
            }
        }
        defaultID += Math.abs(macroParams.hashCode() + className.hashCode());
        return defaultID;
    }
}
