/*
 * A web-resource condition that encodes whether the global theme is SkinCore into the resource
 * URL, then decides display from that encoded value. addToUrl runs the private theme check and
 * writes "true" or "false". shouldDisplay(QueryParams) only parses it back, so the theme manager
 * is consulted when URLs are built, not when parameters are read.
 */
package net.renveno.confluence.skin.core.conditions.urlreading;

import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

import net.renveno.confluence.skin.core.SkinCore;

public class ThemeActivatedGlobalUrlReadingCondition  implements UrlReadingCondition {
    private static final String URL_PARAM = "bvThemeActivatedGlobalUrlReadingCondition";
    private ThemeManager themeManager;

    public ThemeActivatedGlobalUrlReadingCondition(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public void addToUrl(UrlBuilder urlBuilder) {
        // Boolean.toString gives "true" or "false", which is the form parseBoolean reads back
        // below.
        urlBuilder.addToQueryString(URL_PARAM, Boolean.toString(shouldDisplay()));
    }

    public boolean shouldDisplay(QueryParams params) {
        // A missing parameter parses as false, so the resource is hidden unless addToUrl recorded
        // "true".
        return Boolean.parseBoolean(params.get(URL_PARAM));
    }

    private boolean shouldDisplay() {
        Theme theme = this.themeManager.getGlobalTheme();
        // A null global theme returns false. Any theme that is not a SkinCore instance also gives
        // false through instanceof.
        if (theme != null) {
            return theme instanceof SkinCore;
        }
        return false;
    }
}
