// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

import java.util.LinkedHashSet;
import java.util.Set;

/** Features switched on or off for the whole site by key. */
public class DarkFeaturesManager {
    private final Set<String> siteFeatures = new LinkedHashSet<>();

    public DarkFeatures getDarkFeatures() {
        return new DarkFeatures(siteFeatures);
    }

    public void enableSiteFeature(String featureKey) {
        siteFeatures.add(featureKey);
    }

    public void disableSiteFeature(String featureKey) {
        siteFeatures.remove(featureKey);
    }
}
