/*
 * Web condition that shows an item only while the host application's build number lies within an
 * optional inclusive min/max range taken from descriptor parameters. The build number is read once
 * at construction. init fills the bounds and must run before shouldDisplay, which hands the
 * comparison to BuildNumberUtils.
 */
package ch.ixdenor.commons.atlassian.web.conditions;

import ch.ixdenor.commons.atlassian.BuildNumberUtils;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BuildNumberCondition implements Condition {
    private static final String MIN_BUILD_NUMBER_CONFIG_PARAM_KEY = "minBuildNumber";
    private static final String MAX_BUILD_NUMBER_CONFIG_PARAM_KEY = "maxBuildNumber";

    private final String currentBuildNumber;
    private Optional<Integer> minBuildNumber;
    private Optional<Integer> maxBuildNumber;

    @Autowired
    public BuildNumberCondition(@ComponentImport ApplicationProperties applicationProperties) {
        this.currentBuildNumber = applicationProperties.getBuildNumber();
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // A missing or empty parameter gives an empty bound, meaning no limit on that side; a
        // non-numeric value makes init throw PluginParseException.
        this.minBuildNumber = BuildNumberUtils
                .parseBuildNumberOrThrow(params.get(MIN_BUILD_NUMBER_CONFIG_PARAM_KEY), "Invalid min build number, check plugin configuration.");
        this.maxBuildNumber = BuildNumberUtils
                .parseBuildNumberOrThrow(params.get(MAX_BUILD_NUMBER_CONFIG_PARAM_KEY), "Invalid max build number, check plugin configuration.");
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> map) {
        // A blank build number always displays, and so does a non-numeric one inside
        // BuildNumberUtils. For example, build 800 with min 700 and no max displays, while build
        // 650 does not.
        return StringUtils.isBlank(currentBuildNumber) || BuildNumberUtils.isBuildNumberInRange(this.currentBuildNumber, this.minBuildNumber, this.maxBuildNumber);
    }
}
