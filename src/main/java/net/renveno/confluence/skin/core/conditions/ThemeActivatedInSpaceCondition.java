/*
 * Shows a fragment when the theme the theme manager returns for the current space's key is this
 * plugin's SkinCore. Outside a space the result is false. Unlike the global condition, this code
 * never calls getGlobalTheme; only the space theme lookup decides.
 */
package net.renveno.confluence.skin.core.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import net.renveno.confluence.skin.core.SkinCore;
import net.renveno.confluence.skin.core.util.Timer;

import org.springframework.beans.factory.annotation.Autowired;

public class ThemeActivatedInSpaceCondition extends BaseConfluenceCondition {
    private final ThemeManager themeManager;

    @Autowired
    public ThemeActivatedInSpaceCondition(@ComponentImport ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void init(Map<String, String> params) throws PluginParseException {
    }

    public boolean shouldDisplay(WebInterfaceContext context) {
        Timer timer = new Timer(ThemeActivatedInSpaceCondition.class, "");
        boolean result = false;
        // With no space in the context, the theme lookup is skipped and the result stays false.
        Space space = context.getSpace();
        if (space != null) {
            Theme spaceTheme = themeManager.getSpaceTheme(space.getKey());
            // A null space theme also gives false. A theme of any other class gives false through
            // instanceof.
            if (spaceTheme != null) {
                result = spaceTheme instanceof SkinCore;
            }
        }
        timer.log("Condition End");
        return result;
    }
}
