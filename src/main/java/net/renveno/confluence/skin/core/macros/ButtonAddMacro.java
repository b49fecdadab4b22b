/*
 * Renders a "create" button by reusing the theme button macro with a fixed extra CSS class and a
 * default title. Rendering stops early with an empty string for anonymous users, for users who
 * cannot edit any space, and in the mobile view. Otherwise it rewrites the title and class entries
 * of the parameter map and passes the same map to the parent's render method.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugins.createcontent.SpaceUtils;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.service.content.ContentService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ButtonAddMacro extends ButtonThemeMacro {
    /**
     * Kept separately because the parent's resolver field is private; this reference is the same
     * injected instance.
     */
    private SpaceManager spaceManager;
    private I18nResolver i18nResolver;
    private static final String PARAM_TITLE = "title";

    @Autowired
    public ButtonAddMacro(@ComponentImport ColourSchemeManager colourSchemeManager,
                          @ComponentImport SpaceManager spaceManager,
                          ContentService contentService,
                          @ComponentImport I18nResolver i18nResolver) {
        super(colourSchemeManager, contentService, i18nResolver);
        this.spaceManager = spaceManager;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Overrides the parent's inline setting so the create button is placed as a block in the
     * legacy renderer.
     */
    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
        // don't add button if user is not logged in or has no permission to edit anything
        if (AuthenticatedUserThreadLocal.get() == null
                || !SpaceUtils.hasEditableSpaces(AuthenticatedUserThreadLocal.get(), spaceManager)) {
            return "";
        }

        String customClasses = MacroUtilities.getStringParameter(macroParams, PARAM_CLASS, "");
        // A title from the parameters wins; a blank one falls back to the localized "create.name"
        // text.
        String title = getTitle(MacroUtilities.getTitleFromMacroParams(i18nResolver, macroParams));
        // The parent reads title and class back out of this same map, so these writes must happen
        // before the delegation below.
        macroParams.put(PARAM_TITLE, title);
        // Example: class="big" becomes "big bv-create-button"; with no class the value is "
        // bv-create-button" with a leading space.
        macroParams.put(PARAM_CLASS, customClasses + " bv-create-button");

        return super.execute(macroParams, body, renderContext);
    }

    private String getTitle(String title) {
        if (StringUtils.isNotBlank(title))
            return title;

        return ConfluenceActionSupport.getTextStatic("create.name");
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        // Unlike the parent, which only flags the mobile view, this macro renders nothing there.
        if (MacroUtilities.isMobileView(context)) {
            return "";
        }

        try {
            // The page context is passed as the legacy render context so the parent can read the
            // space key from it.
            return execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }
}
