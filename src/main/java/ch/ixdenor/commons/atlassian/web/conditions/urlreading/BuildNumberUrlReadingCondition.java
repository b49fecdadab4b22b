/*
 * URL-reading condition for web resources. addToUrl writes the application's build number into the
 * resource URL, and shouldDisplay later decides only from that query parameter, not from the
 * application. The bounds come from init, which must run first. Each build number gives a distinct
 * URL, so cached resources do not carry over between builds.
 */
package ch.ixdenor.commons.atlassian.web.conditions.urlreading;

import ch.ixdenor.commons.atlassian.BuildNumberUtils;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This condition compares min, max version of the product with current product version
 * for cache refreshing.
 *
 */
public class BuildNumberUrlReadingCondition implements UrlReadingCondition {
    private static final String URL_PARAM = "build-number";

    private final String buildNumber;
    private Optional<Integer> minBuildNumber;
    private Optional<Integer> maxBuildNumber;

    @Autowired
    public BuildNumberUrlReadingCondition(@ComponentImport ApplicationProperties applicationProperties) {
        this.buildNumber = applicationProperties.getBuildNumber();
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        this.minBuildNumber = BuildNumberUtils
                .parseBuildNumberOrThrow(params.get("minBuildNumber"), "Invalid min build number, check plugin configuration.");
        this.maxBuildNumber = BuildNumberUtils
                .parseBuildNumberOrThrow(params.get("maxBuildNumber"), "Invalid max build number, check plugin configuration.");
    }

    @Override
    public void addToUrl(UrlBuilder builder) {
        // An empty build number leaves the parameter out; shouldDisplay then sees it as blank and
        // displays.
        if (StringUtils.isNotEmpty(buildNumber)) {
            builder.addToQueryString(URL_PARAM, buildNumber);
        }
    }

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        // Example: build-number=900 with maxBuildNumber 850 gives false; a missing,
        // whitespace-only or non-numeric value gives true.
        String currentBuildNumber = queryParams.get(URL_PARAM);
        return StringUtils.isBlank(currentBuildNumber) || BuildNumberUtils.isBuildNumberInRange(currentBuildNumber, this.minBuildNumber, this.maxBuildNumber);
    }
}
