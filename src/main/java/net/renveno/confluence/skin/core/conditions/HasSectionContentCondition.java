/*
 * Shows a fragment when the "searched-content" parameter's text occurs inside the
 * "pre-rendered-content" parameter's text. It holds no state and reads only the context on each
 * call.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import net.renveno.confluence.skin.core.util.Timer;

public class HasSectionContentCondition extends BaseConfluenceCondition {
    protected boolean shouldDisplay(WebInterfaceContext webInterfaceContext) {
        Timer timer = new Timer(HasSectionContentCondition.class, "");
        boolean result = false;
        // If either parameter is absent, the result stays false. For example, pre-rendered "abcd"
        // with searched "bc" gives true.
        if (webInterfaceContext.hasParameter("pre-rendered-content") && webInterfaceContext.hasParameter("searched-content")) {
            String preRenderedContent = (String) webInterfaceContext.getParameter("pre-rendered-content");
            String searchedContent = (String) webInterfaceContext.getParameter("searched-content");

            // A null pre-rendered value gives false. A present searched value must be non-null,
            // since String.contains throws on null.
            result = preRenderedContent != null && preRenderedContent.contains(searchedContent);
        }
        timer.log("Condition End");
        return result;
    }
}
