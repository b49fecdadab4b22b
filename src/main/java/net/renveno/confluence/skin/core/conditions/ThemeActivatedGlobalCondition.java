/*
 * Shows a fragment when the site-wide theme from Confluence's theme manager is an instance of this
 * plugin's SkinCore class. Spring injects the theme manager as an imported component. The web
 * context is never read, so the answer is the same on every page.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.util.Timer;

import org.springframework.beans.factory.annotation.Autowired;

public class ThemeActivatedGlobalCondition extends BaseConfluenceCondition {
    private final ThemeManager themeManager;

    @Autowired
    public ThemeActivatedGlobalCondition(@ComponentImport ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    /**
     * Descriptor parameters are ignored here, and super.init is not called.
     */
    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(ThemeActivatedGlobalCondition.class, "");
        boolean result = false;
        Theme theme = this.themeManager.getGlobalTheme();
        // A null global theme leaves the result false. instanceof would also give false for null,
        // so this guard only makes that case explicit.
        if (theme != null) {
            result = theme instanceof SkinCore;
        }
        timer.log("Condition End");
        return result;
    }
}
