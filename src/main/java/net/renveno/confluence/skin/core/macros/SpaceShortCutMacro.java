/*
 * Renders an inline macro whose output comes from a Soy template. execute looks up a title through
 * the i18n resolver, adds the macro's web resource to the page being built, and renders the
 * template with the title as its only data. The collaborators arrive through the constructor, and
 * the setters can replace them later.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SpaceShortCutMacro implements Macro {

    /*
     * Soy templates/resources
     */

    private static final String WEBRESOURCE = "net.renveno.confluence.skin.core:spaceshortuct-macro-resources";

    /* logging */
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * These are not final, so the setters below can swap them after construction; execute reads
     * whichever instance is current at call time.
     */
    private SoyTemplateRenderer soyTemplateRenderer;
    private PageBuilderService pageBuilderService;
    private I18nResolver i18nResolver;


    @Autowired
    public SpaceShortCutMacro(@ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                              @ComponentImport PageBuilderService pageBuilderService,
                              @ComponentImport I18nResolver i18nResolver) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> soyRenderData = new HashMap<>();

        // The parameter holds a message key, not display text. With no title given, the
        // dialog-title key is used, and the next line resolves it to localized text.
        String titleParameter = MacroUtilities.getStringParameter(parameters, "title", "net.renveno.confluence.skin.core.spaceshortcuts.dialog.title");
        soyRenderData.put("title", i18nResolver.getText(titleParameter));

        /* add the resources */
        pageBuilderService.assembler().resources().requireWebResource(WEBRESOURCE);

        /* generate the output */
        try {
            // The web resource key also serves as the Soy module key that holds the macroBody
            // template, which is why the same constant is used for requiring and rendering.
            return soyTemplateRenderer.render(WEBRESOURCE, "Confluence.Templates.EnterpriseTheme.SpaceShortcuts.macroBody", soyRenderData);
        } catch (SoyException ex) {
            // Rendering failures are logged and not rethrown, so the page shows a fixed text
            // instead of a macro error.
            logger.error("Error rendering Macro", ex);
        }
        return "error during rendering";
    }

    public void setSoyTemplateRenderer(SoyTemplateRenderer soyTemplateRenderer) {
        this.soyTemplateRenderer = soyTemplateRenderer;
    }

    public void setPageBuilderService(PageBuilderService pageBuilderService) {
        this.pageBuilderService = pageBuilderService;
    }

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }
}
