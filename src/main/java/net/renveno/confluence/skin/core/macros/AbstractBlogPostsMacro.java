/*
 * Puts a license check in front of a content-listing macro. Before the superclass's shared
 * rendering runs, the registration manager is asked for an error message tied to this macro's
 * label. A non-blank message is returned as the macro's output in place of the listing, and no
 * rendering work is done. Otherwise parameters, body and render context pass unchanged to the
 * superclass.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.macros.AbstractContentMacro;

import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.manager.RegistrationManager;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractBlogPostsMacro extends AbstractContentMacro {

    private final RegistrationManager registrationManager;

    /**
     * Package-private, so only classes in this package can call it. Every dependency except the
     * registration manager is forwarded to the superclass.
     */
    AbstractBlogPostsMacro(RegistrationManager registrationManager, HttpContext httpContext, XhtmlContent xhtmlContent,
                           FormatSettingsManager formatSettingsManager, LocaleManager localeManager,
                           SearchManager searchManager, Renderer viewRenderer, I18nResolver i18nResolver,
                           SpaceManager spaceManager, NetworkService networkService) {
        super(httpContext, xhtmlContent, formatSettingsManager, localeManager, searchManager,
                viewRenderer, i18nResolver, spaceManager, networkService);
        this.registrationManager = registrationManager;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext)
            throws MacroException {

        String macroLicenseError = registrationManager.getMacroLicenseError(getMacroLabel());
        // isNotBlank treats null, empty and whitespace-only results alike as no error.
        if (StringUtils.isNotBlank(macroLicenseError)) {
            return macroLicenseError;
        }

        return super.execute(parameters, body, renderContext);
    }
}
