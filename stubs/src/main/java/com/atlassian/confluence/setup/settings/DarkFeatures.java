// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The dark features enabled at one moment. */
public class DarkFeatures {
    private final Set<String> enabledFeatures;

    public DarkFeatures(Set<String> enabledFeatures) {
        this.enabledFeatures = Collections.unmodifiableSet(new HashSet<>(enabledFeatures));
    }

    public boolean isFeatureEnabled(String featureKey) {
        return enabledFeatures.contains(featureKey);
    }
}
