/*
 * Web-resource condition that includes a resource only when the dark feature named by the "key"
 * module parameter is enabled. addToUrl evaluates the feature on the server and writes the result
 * into the resource URL. shouldDisplay then decides from that URL value alone, so both methods
 * must use the same query parameter name.
 */
package ch.ixdenor.confluence.commons.conditions.urlreading;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DarkFeatureEnabledCondition implements UrlReadingCondition {

    @ComponentImport
    private final DarkFeaturesManager darkFeaturesManager;
    private String darkFeatureKey;

    @Autowired
    public DarkFeatureEnabledCondition(DarkFeaturesManager darkFeaturesManager) {
        this.darkFeaturesManager = darkFeaturesManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Stored unchecked; an absent parameter leaves the key null, and it is passed as-is to the
        // feature lookup.
        darkFeatureKey = params.get("key");
    }

    /**
     * The URL carries the feature state as "true" or "false", so each state gets its own URL and
     * cache entry. shouldDisplay reads only that query param.
     */
    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        urlBuilder.addToQueryString("key", Boolean.toString(darkFeaturesManager.getDarkFeatures().isFeatureEnabled(darkFeatureKey)));
    }

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        // Boolean.parseBoolean returns true only for "true" in any letter case; a missing
        // parameter or any other text yields false, excluding the resource.
        return Boolean.parseBoolean(queryParams.get("key"));
    }

}
