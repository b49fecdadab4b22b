/*
 * Decides whether a web item is shown, based on the running Confluence build number. The build
 * number is read once at construction, and an optional minimum and maximum come from module
 * parameters in init. init parses both bounds and fails plugin loading if either is not numeric.
 * shouldDisplay then checks the current build against whichever bounds are set. init must run
 * before shouldDisplay, because both bound fields stay null until it assigns them.
 */
package ch.ixdenor.confluence.commons.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BuildNumberCondition extends BaseConfluenceCondition {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildNumberCondition.class);
    private static final String MIN_BUILD_NUMBER_CONFIG_PARAM_KEY = "minBuildNumber";
    private static final String MAX_BUILD_NUMBER_CONFIG_PARAM_KEY = "maxBuildNumber";

    private final String currentBuildNumber;
    /**
     * None means the parameter was absent or empty, so that side of the range is unlimited; the
     * same holds for the maximum below.
     */
    private Option<Integer> minBuildNumber;
    private Option<Integer> maxBuildNumber;

    @Autowired
    public BuildNumberCondition(@ComponentImport BootstrapManager bootstrapManager) {
        // Captured once, so every later shouldDisplay call compares against this value.
        currentBuildNumber = bootstrapManager.getBuildNumber();
    }

    @Override
    public void init(Map<String, String> params) {
        minBuildNumber = parseBuildNumberOrThrow(
                params.get(MIN_BUILD_NUMBER_CONFIG_PARAM_KEY),
                "Invalid min build number, check plugin configuration.");
        maxBuildNumber = parseBuildNumberOrThrow(
                params.get(MAX_BUILD_NUMBER_CONFIG_PARAM_KEY),
                "Invalid max build number, check plugin configuration.");
    }

    @Override
    protected boolean shouldDisplay(WebInterfaceContext context) {
        // A blank build number short-circuits to true and skips range checking. Example: current
        // "8804" with min 8000 and no max gives 8804 >= 8000, so the item is shown.
        return StringUtils.isBlank(currentBuildNumber)
                || isBuildNumberInRange(currentBuildNumber, minBuildNumber, maxBuildNumber);
    }

    /**
     * A null or empty value yields none, meaning no limit. Any other text must parse as an int,
     * otherwise a PluginParseException with the given message is thrown. StringUtils.isEmpty does
     * not treat " " as empty, so a whitespace-only value is parsed, fails and throws.
     */
    public Option<Integer> parseBuildNumberOrThrow(String buildNumber, String exceptionMessage) {
        if (StringUtils.isEmpty(buildNumber)) {
            return Option.none();
        } else {
            Option<Integer> parsedBuildNumber = parseBuildNumber(buildNumber);
            if (parsedBuildNumber.isDefined()) {
                return parsedBuildNumber;
            } else {
                throw new PluginParseException(exceptionMessage);
            }
        }
    }

    /**
     * Integer.parseInt rejects surrounding whitespace, decimals and values beyond int range; all
     * of these become none instead of propagating NumberFormatException.
     */
    private Option<Integer> parseBuildNumber(String buildNumber) {
        try {
            return Option.some(Integer.parseInt(buildNumber));
        } catch (NumberFormatException e) {
            return Option.none();
        }
    }

    private boolean isBuildNumberInRange(
            String currentBuildNumber, Option<Integer> minBuildNumber, Option<Integer> maxBuildNumber) {
        Option<Integer> parsedBuildNumber = parseBuildNumber(currentBuildNumber);
        // An unparseable running build number is logged at info and treated as in range, so the
        // item still shows.
        if (!parsedBuildNumber.isDefined()) {
            LOGGER.info("Cannot parse Confluence build number: {}. Ignoring restriction.", currentBuildNumber);
            return true;
        } else {
            // Both bounds are inclusive: with min 7000 and max 7000, only build 7000 passes.
            return isBuildNumberNotLessThanMin(parsedBuildNumber.get(), minBuildNumber)
                    && isBuildNumberNotGreaterThanMax(parsedBuildNumber.get(), maxBuildNumber);
        }
    }

    private boolean isBuildNumberNotLessThanMin(int buildNumber, Option<Integer> minBuildNumber) {
        return !minBuildNumber.isDefined() || buildNumber >= minBuildNumber.get();
    }

    private boolean isBuildNumberNotGreaterThanMax(int buildNumber, Option<Integer> maxBuildNumber) {
        return !maxBuildNumber.isDefined() || buildNumber <= maxBuildNumber.get();
    }
}
