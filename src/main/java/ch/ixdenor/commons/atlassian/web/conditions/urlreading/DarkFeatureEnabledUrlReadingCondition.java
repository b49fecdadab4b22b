package ch.ixdenor.commons.atlassian.web.conditions.urlreading;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.atlassian.sal.api.features.DarkFeatureManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This condition can be used to invalidate caches on the client side by varying
 * the key parameter.
 * <p/>
 * For example:
 * <pre>
 * <param name="key">my.dark.feature.key</param>
 * <param name="condition-class">ch.ixdenor.commons.atlassian.web.conditions.urlreading.DarkFeatureEnabledUrlReadingCondition</param>
 * </pre>
 * <p/>
 * When this condition is consulted on the server side, it will check if
 * the dark feature is enabled for the current user. When generating the
 * options, it will pass whether the dark feature was enabled at the time
 * of generating the options as a GET param. It will then also be consulted
 * on the client side, which takes care of keeping the caches in sync.
 * <p/>
 * For example, when the option is disabled when generating the options,
 * the condition will "render" into /plugins/servlet/options.js?key=false.
 * The client side caching mechanism will then take care of reading and
 * (most important) writing the options only from and to cache named
 * `options.js?key=false`. Should at some point the condition give true,
 * any past cache attempts will be rendered invalid and cannot be used again.
 * <p/>
 * So instead of:
 * <pre>
 * Condition { shouldDisplay: true } -> Contains safe cache entry
 * Condition { shouldDisplay: false } -> Client side / Browser overwrites options.js?key=false cache entry ==> owned
 * Condition { shouldDisplay: true } -> Server contains safe cache entry, but irrelevant because client side / browser is owned.
 * </pre>
 * <p/>
 * We have:
 * <pre>
 * Condition { shouldDisplay: true } -> Cache entry options.js?key=true
 * Condition { shouldDisplay: false } -> Cache entry options.js?key=false
 * Condition { shouldDisplay: true } -> Uses safe cache entry
 * </pre>
 *
 *
 */
public class DarkFeatureEnabledUrlReadingCondition implements UrlReadingCondition {
    private static final String FEATURE_KEY = "key";

    private final DarkFeatureManager darkFeatureManager;

    private String darkFeatureKey;

    @Autowired
    public DarkFeatureEnabledUrlReadingCondition(@ComponentImport DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Null if the key parameter is missing; no check is made here.
        this.darkFeatureKey = params.get(FEATURE_KEY);
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        // The decision for the current user is fixed into the URL as "true" or "false", so each
        // state gets its own URL and cache entry.
        urlBuilder.addToQueryString(FEATURE_KEY, Boolean.toString(shouldDisplay()));
    }

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        // Only reads the value written by addToUrl; a missing value or anything other than "true"
        // hides the resource. darkFeatureManager is not consulted here.
        return Boolean.parseBoolean(queryParams.get(FEATURE_KEY));
    }

    public boolean shouldDisplay() {
        // An empty result from the manager counts as disabled.
        return darkFeatureManager.isEnabledForCurrentUser(darkFeatureKey).orElse(false);
    }
}
