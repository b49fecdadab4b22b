/*
 * Answers whether a dark feature is on, either globally under its plain key or for one space under
 * the key with "-" and the space key appended. Every check ends in a lookup in the site's dark
 * features through DarkFeaturesManager.
 */
package net.renveno.confluence.skin.core.darkfeature;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DarkFeatureThemeManager
{

    private final DarkFeaturesManager darkFeaturesManager;

    @Autowired
    public DarkFeatureThemeManager(@ComponentImport DarkFeaturesManager darkFeaturesManager)
    {
        this.darkFeaturesManager = darkFeaturesManager;
    }

    /**
     * Tries the global key first and the space key only when that fails. For key "x" and space
     * "DOC", it checks "x" and then "x-DOC".
     */
    public Boolean isFeatureEnabledForSpaceOrGlobal(String featureKey, String spaceKey)
    {
        Boolean featureEnabled = isFeatureEnabled(featureKey);
        if (!featureEnabled)
        {
            featureEnabled = isFeatureEnabledForSpace(featureKey, spaceKey);
        }
        return featureEnabled;

    }

    public Boolean isFeatureEnabledForSpace(String featureKey, String spaceKey)
    {
        // A null or blank space key returns false without any lookup, so the check never runs
        // against a key like "x-".
        if (StringUtils.isNotBlank(spaceKey))
        {
            featureKey = featureKey + "-" + spaceKey;
            return isFeatureEnabled(featureKey);
        }
        return false;
    }

    public Boolean isFeatureEnabled(String featureKey)
    {
        return darkFeaturesManager.getDarkFeatures().isFeatureEnabled(featureKey);
    }
}
