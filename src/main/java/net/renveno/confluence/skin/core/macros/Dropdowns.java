/*
 * Reuses the Tabs macro to render dropdowns. It fills in a default theme and supplies its own
 * Velocity template, and leaves parameter handling and rendering to Tabs.execute.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Dropdowns extends Tabs {

    GuThemeHelper guThemeHelper;

    @Autowired
    public Dropdowns(GuThemeHelper guThemeHelper, @ComponentImport FormatSettingsManager formatSettingsManager, @ComponentImport LocaleManager localeManager, @ComponentImport XhtmlContent xhtmlContent) {
        super(formatSettingsManager, localeManager, xhtmlContent);
        this.guThemeHelper = guThemeHelper;
    }

    @Override
    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Only a blank or missing theme is replaced, so a theme the page author chose is kept. The
        // caller's map is changed in place, so Tabs.execute sees the default as if it had been
        // passed.
        if (StringUtils.isBlank(macroParams.get(THEME))) {
            macroParams.put(THEME, "dropdown");
        }
        return super.execute(macroParams, body, conversionContext);
    }

    @Override
    protected String geVelocitytemplate() {
        return "/net/renveno/confluence/skin/core/theme/templates/macros/dropdowns.vm";
    }
}
