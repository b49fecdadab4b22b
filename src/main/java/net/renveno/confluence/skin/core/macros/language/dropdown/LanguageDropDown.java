/*
 * Renders a single tab whose title is the name of a Confluence language. The language comes from
 * the "lang" parameter and is checked against the languages the LanguageManager reports. When the
 * code matches the current user's locale, the tab is marked as the current one, and rendering is
 * then handed to the inherited tab logic. A blank or unknown code produces an HTML error message
 * that lists every valid language name.
 */
package net.renveno.confluence.skin.core.macros.language.dropdown;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.renveno.confluence.skin.core.macros.Tab;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class LanguageDropDown extends Tab {

    protected static final String PARAM_LANGUAGE = "lang";
    protected static final String PARAM_COUNTRY = "showLanguageCountry";

    private final LanguageManager languageManager;
    private final LocaleManager localeManager;
    private XhtmlContent xhtmlContent;

    public LanguageDropDown(LanguageManager languageManager, LocaleManager localeManager, XhtmlContent xhtmlContent, I18nResolver i18nResolver) {
        super(i18nResolver);
        this.languageManager = languageManager;
        this.localeManager = localeManager;
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // Defaults to an empty string, so a missing parameter fails the isNotBlank check below and
        // ends in the error message.
        String langCode = MacroUtilities.getStringParameter(macroParams, PARAM_LANGUAGE, "");

        Boolean showCountry = MacroUtilities.getBooleanParameter(macroParams, PARAM_COUNTRY, false);

        // The lookup runs before the blank check, but both conditions must hold before anything is
        // rendered.
        Language language = getLanguagesMap().get(langCode);
        if (StringUtils.isNotBlank(langCode)
                && language != null) {
            Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.get());
            // The match ignores case and compares against Locale.toString(), so "DE_de" matches a
            // user locale of de_DE.
            if (langCode.equalsIgnoreCase(locale.toString())) {
                // Writes into the caller's parameter map, which is the same map passed on to
                // super.execute.
                macroParams.put(PARAM_CSSCLASS, "current_lang");
            }
            // Capitalize upper-cases only the first character, so a display name such as "deutsch"
            // becomes "Deutsch".
            String title = showCountry ? language.getDisplayName() : language.getDisplayLanguage();
            macroParams.put("title", StringUtils.capitalize(title));
            if (StringUtils.isBlank(body)) {
                // A blank body is replaced by an empty paragraph, so the tab always has body
                // markup to render.
                body = "<p><br /></p>";
            }
            return super.execute(macroParams, body, conversionContext);
        }
        return ThemeUtils.formatHTMLError(xhtmlContent, ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.gu-language-dropdown.label"),
                "Please specify a language, like: " + getLanguages());

    }

    public Map<String, Language> getLanguagesMap() {
        // Rebuilt on every call. Collectors.toMap throws IllegalStateException if two languages
        // share a name.
        return languageManager.getLanguages().stream().collect(Collectors.toMap(Language::getName, l -> l));
    }

    public String getLanguages() {
        // Comma-separated names, in the order the manager returns them, used only in the error
        // text.
        return languageManager.getLanguages().stream().map(Language::getName).collect(Collectors.joining(", "));
    }

}
