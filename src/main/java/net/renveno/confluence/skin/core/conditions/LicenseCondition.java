/*
 * Shows a fragment only while the helper's license status reports a valid license. The web context
 * is ignored, so every page gets the same answer.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.util.Timer;

public class LicenseCondition extends BaseConfluenceCondition {
    protected GuThemeHelper guThemeHelper;

    public LicenseCondition(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(LicenseCondition.class, "");
        // The license status is asked on each evaluation; nothing is stored in this condition.
        boolean result = guThemeHelper.getLicenseStatus().isValidLicense();
        timer.log("Condition End");
        return result;
    }
}
