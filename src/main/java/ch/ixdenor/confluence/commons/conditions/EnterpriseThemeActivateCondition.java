/*
 * Shows a web item only when the theme in effect has one fixed module key. When the context has a
 * space, that space's own theme is checked first. The global theme is used when there is no space
 * or the space has no theme of its own. When neither theme exists, the item is hidden. Module
 * parameters are ignored.
 */
package ch.ixdenor.confluence.commons.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.Theme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Enterprise Theme Activate Condition
 */
public class EnterpriseThemeActivateCondition extends BaseConfluenceCondition {

    @ComponentImport
    private final ThemeManager themeManager;

    @Autowired
    public EnterpriseThemeActivateCondition(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
        // no init needed
    }

    @Override
    public boolean shouldDisplay(WebInterfaceContext context) {
        Space space = context.getSpace();
        if (space != null) {
            // A space theme that exists settles the result even when it does not match; the global
            // theme is then never consulted.
            Theme spaceTheme = themeManager.getSpaceTheme(space.getKey());
            if (spaceTheme != null) {
                return isEnterpriseTheme(spaceTheme);
            }
        }
        // no space theme, check global theme
        Theme theme = themeManager.getGlobalTheme();
        if (theme != null) {
            return isEnterpriseTheme(theme);
        }
        // we have neither space nor global theme, so we cannot be the enterprise theme
        return false;
    }

    private Boolean isEnterpriseTheme(Theme theme) {
        // Putting the literal first means a null module key returns false rather than throwing.
        return theme != null && ("RenvenoCore400").equals(theme.getModuleKey());
    }
}
