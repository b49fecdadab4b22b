/*
 * Language variant of the dropdown macro. It forces a fixed CSS class and passes everything else
 * to Dropdowns, so the dropdown theme default and the dropdown template still apply.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LanguageDropDowns extends Dropdowns {

    @Autowired
    public LanguageDropDowns(GuThemeHelper guThemeHelper, @ComponentImport FormatSettingsManager formatSettingsManager, @ComponentImport LocaleManager localeManager, @ComponentImport XhtmlContent xhtmlContent) {
        super(guThemeHelper, formatSettingsManager, localeManager, xhtmlContent);
    }

    @Override
    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Set every time, so any cssClass the page author gave is overwritten. It is written
        // before delegating so the whole parent chain sees it.
        macroParams.put(PARAM_CSSCLASS, "gu-language-tabs");
        return super.execute(macroParams, body, conversionContext);
    }
}
