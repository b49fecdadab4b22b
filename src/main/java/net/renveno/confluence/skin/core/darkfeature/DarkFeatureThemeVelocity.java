/*
 * Exposes the three dark-feature checks as a separate Spring component, passing each call
 * unchanged to DarkFeatureThemeManager.
 */
package net.renveno.confluence.skin.core.darkfeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DarkFeatureThemeVelocity
{
    private final DarkFeatureThemeManager darkFeatureThemeManager;

    @Autowired
    public DarkFeatureThemeVelocity(DarkFeatureThemeManager darkFeatureThemeManager)
    {
        this.darkFeatureThemeManager = darkFeatureThemeManager;
    }

    public Boolean isFeatureEnabled(String featureKey)
    {
        return darkFeatureThemeManager.isFeatureEnabled(featureKey);
    }

    public Boolean isFeatureEnabledForSpace(String featureKey, String spaceKey)
    {
        return darkFeatureThemeManager.isFeatureEnabledForSpace(featureKey, spaceKey);
    }

    /**
     * Any change to the global-then-space order must be made in DarkFeatureThemeManager, since
     * this method only delegates to it.
     */
    public Boolean isFeatureEnabledForSpaceOrGlobal(String featureKey, String spaceKey)
    {
        return darkFeatureThemeManager.isFeatureEnabledForSpaceOrGlobal(featureKey, spaceKey);
    }
}
