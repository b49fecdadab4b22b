/*
 * Shows a replacement page title, HTML-escaped inside a styled div, when the macro's language
 * matches the viewer's locale and the title differs from the page's own title. Both the new and
 * the legacy execute end in the RenderContext overload. That overload also requires the macro's
 * web resource whenever it produces output, and it yields an empty string in every other case.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageTitleMacro extends BaseMacro implements Macro {

    private static final String LANGUAGE = "lang";
    private static final String TITLE = "title";
    private final LocaleManager localeManager;
    private final ConfluenceWebResourceManager webResourceManager;
    private Logger logger = Logger.getLogger(this.getClass());

    @Autowired
    public PageTitleMacro(@ComponentImport LocaleManager localeManager, @ComponentImport ConfluenceWebResourceManager webResourceManager) {
        this.localeManager = localeManager;
        this.webResourceManager = webResourceManager;
    }

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        try {
            return execute(parameters, body, conversionContext.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
        // The locale comes from the logged-in user through the locale manager, so two viewers of
        // the same page can get different output.
        Locale locale = localeManager.getLocale(AuthenticatedUserThreadLocal.getUser());
        PageContext pageContext = (PageContext) renderContext;

        String title = MacroUtilities.getStringParameter(macroParams, TITLE, "");
        // Only the first two characters are kept, so "en-GB" and "en" both count as "en".
        String lang = StringUtils.left(MacroUtilities.getStringParameter(macroParams, LANGUAGE, ""), 2);

        // Example: lang "de-CH" is cut to "de", and a viewer locale of de_CH also gives "de", so
        // they match; title "Startseite" on a page titled "Home" then yields <div
        // class='gu-pagetitle'>Startseite</div>. The title is trimmed before the comparison but
        // the page title is not, and a one-character lang fails the length check.
        if (        pageContext != null &&
                    StringUtils.isNotBlank(lang) &&
                    StringUtils.isNotBlank(title) &&
                    !StringUtils.equalsIgnoreCase(title.trim(), pageContext.getPageTitle()) &&
                    lang.length() == 2 &&
                    StringUtils.equalsIgnoreCase(lang, locale.toString().substring(0,2))) {

            // Requested only when the title is shown, so pages where the macro outputs nothing do
            // not load the resource.
            webResourceManager.requireResource("net.renveno.confluence.skin.core:pagetitle-macro-web-resource");
            // Escaping stops markup in the title parameter from being rendered as HTML.
            return "<div class='gu-pagetitle'>" + StringEscapeUtils.escapeHtml(title) + "</div>";
        }

        return "";
    }


	public Macro.BodyType getBodyType() {
		return BodyType.NONE;
	}


	public Macro.OutputType getOutputType() {
		return OutputType.INLINE;
	}
}
