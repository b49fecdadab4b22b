/*
 * Renders a tab container around a rich-text body of tabs through a Velocity template, passing
 * display options such as theme, height, padding, orientation and the remember-selected and TOC
 * flags. execute builds the Velocity context first. It then returns early on export (the body
 * wrapped in a plain div), in preview (an HTML error), or when the body is blank and hideEmptyBody
 * is on. The container id comes from the stored macro definition when one is present, and
 * otherwise from the "id" parameter or a generated unique id. The legacy RenderContext overload
 * delegates to the ConversionContext one.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import net.renveno.confluence.skin.core.util.ExportUtils;
import net.renveno.confluence.skin.core.util.ThemeMacroUtilities;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Tabs extends BaseMacro implements Macro {
    /**
     * Holds the canonical name of Blockelement, not of this class.
     */
    public static final String PLUGIN_ID_KEY = Blockelement.class.getCanonicalName();

    protected static final String PARAM_PADDING = "contentPadding";
    protected static final String PARAM_CSSCLASS = "contentCssClass";
    protected static final String PARAM_ID = "id";
    protected static final String THEME = "theme";
    protected static final String PARAM_MODIFY_TOC = "modifyToc";
    protected static final String PARAM_REMEMBER_SELECTED = "rememberSelected";
    protected static final String PARAM_VERTICAL = "vertical";

    // The velocity template used to render the macro body
    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/tabs.vm";

    private final XhtmlContent xhtmlContent;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    @Autowired
    public Tabs(@ComponentImport FormatSettingsManager formatSettingsManager,
                @ComponentImport LocaleManager localeManager,
                @ComponentImport XhtmlContent xhtmlContent) {
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Looks up an i18n message statically through ConfluenceActionSupport; it is used here for the
     * preview error title and text.
     */
    public String getText(String ident) {
        return ConfluenceActionSupport.getTextStatic(ident);
    }

    /**
     * This is the template hook for the non-mobile path. A subclass may return another template,
     * while mobile rendering always uses MACRO_BODY_TEMPLATE directly.
     */
    protected String geVelocitytemplate() {
        return MACRO_BODY_TEMPLATE;
    }

    /**
     * Executes the macro.
     */
    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // init context
        final Boolean isMobileDevice = MacroUtilities.isMobileView(conversionContext);
        // The Velocity context is built before the early returns, so its cost is paid even when
        // export or preview short-circuits.
        final MacroExecutionContext ctx = new MacroExecutionContext(macroParams, body, conversionContext.getPageContext());
        final Map<String, Object> context = MacroUtilities.defaultVelocityContextWithDateFormatter(ctx, formatSettingsManager, localeManager);

        // make sure the body is displayed on export
        boolean isExport = ExportUtils.isExport(conversionContext);
        // Export output drops the template, so all tab contents appear one after another inside
        // the wrapper div.
        if (isExport) {
            return "<div class='bv-pdf-tabs'>" + body + "</div>";
        }

        // The preview output type gets an error box instead of the tabs.
        if ("preview".equals(ctx.getPageContext().getOutputType())) {
            return ThemeUtils.formatHTMLError(xhtmlContent, getText("gu.addon.name"),getText("net.renveno.confluence.skin.core.macros.error.nopreviewmode"));
        }

        // get parameter
        Boolean hideEmptyBody = MacroUtilities.getBooleanParameter(macroParams, "hideEmptyBody", true);

        // hideEmptyBody defaults to true; the body read back from ctx is the one passed into
        // execute.
        if (hideEmptyBody && StringUtils.isBlank(ctx.getBody())) {
            return "";
        }

        // get id
        String id;
        // When the stored macro definition carries an identifier, that id is used and any "id"
        // parameter is ignored.
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        MacroId macroId = macroDefinition == null ? null : macroDefinition.getMacroIdentifier().orElse(null);
        if(macroId == null) {
            // trim applies to either the parameter or the generated value, so " tabs1 " becomes
            // "tabs1". The unique-id default is computed even when the parameter is set.
            id = MacroUtilities.getStringParameter(macroParams, PARAM_ID, ThemeMacroUtilities.createUniqueID(this.getClass(), ctx)).trim();
        } else {
            id = macroId.getId();
        }

        context.put("macroParams", macroParams);
        context.put("body", body);
        // The theme defaults to "tabs", while height and padding stay null when they are absent.
        context.put("theme", MacroUtilities.getStringParameter(macroParams, THEME, "tabs"));
        context.put("height", MacroUtilities.getStringParameter(macroParams, "height", null));
        context.put("contentPadding", MacroUtilities.getStringParameter(macroParams, PARAM_PADDING, null));
        context.put("id", id);
        context.put("contentCssClass", MacroUtilities.getStringParameter(macroParams, PARAM_CSSCLASS, ""));
        // Remember-selected and TOC modification default to on; the vertical layout defaults to
        // off.
        context.put("rememberSelected", MacroUtilities.getBooleanParameter(macroParams, PARAM_REMEMBER_SELECTED, true));
        context.put("modifyToc", MacroUtilities.getBooleanParameter(macroParams, PARAM_MODIFY_TOC, true));
        context.put("vertical", MacroUtilities.getBooleanParameter(macroParams, PARAM_VERTICAL, false));
        context.put("isMobileDevice", isMobileDevice);

        if (isMobileDevice) {
            return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
        } else {
            return VelocityUtils.getRenderedTemplate(geVelocitytemplate(), context);
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    /**
     * This is the legacy renderer entry point. It wraps the RenderContext in a
     * DefaultConversionContext and rethrows MacroExecutionException as MacroException.
     */
    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        try {
            return this.execute(parameters, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }
}
