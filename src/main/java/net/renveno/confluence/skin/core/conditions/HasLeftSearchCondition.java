package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.util.Timer;

import org.apache.commons.lang.StringUtils;

/**
 * Shows a fragment only when the design found for the current space has a skin with left search
 * enabled. The space key comes from the context, or from a "spaceKey" parameter when the context
 * has none, and a timer wraps the check.
 */
public class HasLeftSearchCondition extends BaseConfluenceCondition {
    private final DesignManager designManager;

    public HasLeftSearchCondition(DesignManager designManager) {
        this.designManager = designManager;
    }

    protected boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(HasLeftSearchCondition.class, "");
        String spaceKey = context.getSpaceKey();

        // A blank key from the context (null, empty or whitespace) is replaced by the "spaceKey"
        // parameter's toString value. If neither source gives a key, the key passed on may still
        // be blank or null.
        if (StringUtils.isBlank(spaceKey) && context.getParameter("spaceKey") != null) {
            spaceKey = context.getParameter("spaceKey").toString();
        }

        DesignModuleDescriptor design = designManager.getSpaceOrGlobalDesignDescriptor(spaceKey);
        // A missing design or skin gives false instead of throwing. The checks short-circuit from
        // left to right.
        boolean result = design != null && design.getSkin() != null && design.getSkin().hasLeftSearch();
        timer.log("Condition End");
        return result;
    }
}
