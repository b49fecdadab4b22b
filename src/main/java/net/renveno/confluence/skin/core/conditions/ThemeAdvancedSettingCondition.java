/*
 * Shows a fragment when a named advanced setting is true in the theme configuration for the
 * current space. The setting name is read once in init from the "theme-setting" descriptor
 * parameter and kept in a field, so init must run before shouldDisplay. The space key comes from
 * the context, or from a "spaceKey" parameter when that is blank.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

import net.renveno.confluence.skin.core.themeconfig.ThemeConfigurationManager;
import net.renveno.confluence.skin.core.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ThemeAdvancedSettingCondition extends BaseConfluenceCondition {
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * The setting name shared by every evaluation of this module instance. After a successful init
     * it is never blank.
     */
    private String advancedSetting;
    private final ThemeConfigurationManager themeConfigurationManager;

    public ThemeAdvancedSettingCondition(ThemeConfigurationManager themeConfigurationManager) {
        this.themeConfigurationManager = themeConfigurationManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
        super.init(params);
        this.advancedSetting = params.get("theme-setting");
        // A missing or blank "theme-setting" value fails module parsing with PluginParseException.
        // A misconfigured descriptor is therefore rejected when the module loads, not when a page
        // renders.
        if (StringUtils.isBlank(this.advancedSetting)) {
            throw new PluginParseException("Missing <theme-setting> element. ");
        }
    }

    protected boolean shouldDisplay(WebInterfaceContext wic) {
        Timer timer = new Timer(ThemeAdvancedSettingCondition.class, "");
        String spaceKey = wic.getSpaceKey();
        // A blank context key is replaced by the parameter's toString value. If neither source
        // supplies a key, it stays blank or null and is passed on as is.
        if (StringUtils.isBlank(spaceKey) && wic.getParameter("spaceKey") != null) {
            spaceKey = wic.getParameter("spaceKey").toString();
        }

        this.logger.debug("Space " + spaceKey);

        // The configuration returned for that key is asked whether the stored setting name is
        // true. The Boolean is unboxed when it is returned.
        Boolean result = this.themeConfigurationManager.getThemeConfiguration(spaceKey).isTrue(this.advancedSetting);
        timer.log("Condition End");
        return result;
    }
}
