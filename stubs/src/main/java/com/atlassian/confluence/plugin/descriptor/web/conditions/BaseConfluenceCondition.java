// Stand-in for the wiki server's API.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

/** Base of the wiki server's conditions: they decide on a WebInterfaceContext made from the context map. */
public abstract class BaseConfluenceCondition implements Condition {

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public final boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(new WebInterfaceContext(context));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
