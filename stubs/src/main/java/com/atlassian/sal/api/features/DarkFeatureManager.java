// Stand-in for the wiki server's API.
package com.atlassian.sal.api.features;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;

import java.util.Optional;

/** The SAL view of the wiki server's dark features. */
public class DarkFeatureManager {

    private final DarkFeaturesManager darkFeaturesManager;

    public DarkFeatureManager(DarkFeaturesManager darkFeaturesManager) {
        this.darkFeaturesManager = darkFeaturesManager;
    }

    public boolean isFeatureEnabledForCurrentUser(String featureKey) {
        return darkFeaturesManager.getDarkFeatures().isFeatureEnabled(featureKey);
    }

    public Optional<Boolean> isEnabledForCurrentUser(String featureKey) {
        return Optional.of(isFeatureEnabledForCurrentUser(featureKey));
    }
}
