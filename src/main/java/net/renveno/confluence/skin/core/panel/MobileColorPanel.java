/*
 * Renders the mobile-colors Velocity template using the global colour scheme. The scheme's top bar
 * colour is exposed to the template as headerBackground, and its breadcrumbs text colour as
 * headerColor.
 */
package net.renveno.confluence.skin.core.panel;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.model.WebPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MobileColorPanel implements WebPanel {
    private final ColourSchemeManager colourSchemeManager;

    @Autowired
    public MobileColorPanel(@ComponentImport ColourSchemeManager colourSchemeManager) {
        this.colourSchemeManager = colourSchemeManager;
    }

    @Override
    public String getHtml(Map<String, Object> map) {
        // Always the global scheme rather than a per-space one, so every space gets the same
        // mobile header colours.
        ColourScheme colourScheme = colourSchemeManager.getGlobalColourScheme();
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // The caller's map is copied over the default Velocity context, so its keys override
        // defaults with the same name.
        context.putAll(map);

        final String HEADER_BACKGROUND = "headerBackground";
        final String HEADER_COLOR = "headerColor";

        final String GLOBAL_HEADER_BACKGROUND = "property.style.topbarcolour";
        final String GLOBAL_HEADER_COLOR = "property.style.breadcrumbstextcolour";

        // Put after the caller's entries, these two values replace any headerBackground or
        // headerColor the caller supplied.
        context.put(HEADER_BACKGROUND, colourScheme.get(GLOBAL_HEADER_BACKGROUND));
        context.put(HEADER_COLOR, colourScheme.get(GLOBAL_HEADER_COLOR));
        return VelocityUtils.getRenderedTemplate("/net/renveno/confluence/skin/core/theme/templates/panel/mobile-colors.vm", context);
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> map) throws IOException {

    }
}
