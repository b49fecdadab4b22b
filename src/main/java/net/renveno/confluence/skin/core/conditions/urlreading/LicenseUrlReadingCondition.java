/*
 * A web-resource condition that works in two steps. addToUrl writes whether the license is valid
 * into the resource URL's query string. shouldDisplay(QueryParams) later decides from that
 * parameter alone, so valid and invalid license states produce different resource URLs.
 */
package net.renveno.confluence.skin.core.conditions.urlreading;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;

public class LicenseUrlReadingCondition implements UrlReadingCondition {
    /**
     * This query parameter name must match the literal read in shouldDisplay(QueryParams), which
     * repeats the string rather than using this constant.
     */
    private static final String URL_PARAM = "bvEnterpriseThemeLicense";
    protected GuThemeHelper guThemeHelper;

    public LicenseUrlReadingCondition (GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    private boolean shouldDisplay() {
        return guThemeHelper.getLicenseStatus().isValidLicense();
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public void addToUrl(UrlBuilder urlBuilder) {
        urlBuilder.addToQueryString(URL_PARAM, Boolean.toString(shouldDisplay()));
    }

    public boolean shouldDisplay(QueryParams params) {
        // parseBoolean gives true only for "true", ignoring case. A missing parameter (null) or
        // any other value therefore hides the resource.
        return Boolean.parseBoolean(params.get("bvEnterpriseThemeLicense"));
    }
}
