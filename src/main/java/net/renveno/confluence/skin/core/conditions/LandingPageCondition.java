/*
 * Shows a fragment only for a signed-in user viewing a page. It asks the landing page manager,
 * reached through the helper, whether that page has a landing page view.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.util.Timer;

public class LandingPageCondition extends BaseConfluenceCondition {
    protected GuThemeHelper guThemeHelper;

    public LandingPageCondition(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(LandingPageCondition.class, "");
        // With no current user, or no page in the context, it returns false without consulting the
        // landing page manager.
        if (context.getCurrentUser() != null && context.getPage() != null) {
            boolean result = guThemeHelper.getLandingPageManager().hasLandingPageView(context.getPage());
            timer.log("Condition End");
            return result;
        }
        timer.log("Condition End");
        return false;
    }
}
