/*
 * Renders one tab for use inside a tabs container: a Velocity template wraps the rich-text body
 * with a title, a URL-encoded link id, a CSS class, an icon and a default-tab flag. The legacy
 * RenderContext overload wraps its context and delegates to the ConversionContext overload,
 * turning MacroExecutionException into MacroException. On export, or when the conversion context
 * carries a particular PDF product key, the template is skipped and an underlined title label
 * followed by the raw body is returned.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.util.ExportUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the macro for a tab (used within the tabs-Macro)
 */
@Component
public class Tab extends BaseMacro implements Macro {

    /**
     * These are parameter names, protected so other classes in this package can read the same
     * keys.
     */
    protected static final String PARAM_LINK_ID            = "linkId";
    protected static final String PARAM_HIDE_EMPTY_BODY    = "hideEmptyBody";
    protected static final String PARAM_CSSCLASS           = "contentCssClass";
    protected static final String PARAM_DEFAULTTAB         = "defaultTab";

    private static final String PARAM_TAB_ICON = "tabIcon";
    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/tab.vm";
    private final I18nResolver i18nResolver;

    @Autowired
    public Tab(@ComponentImport I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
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
    public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
        try {
            return this.execute(macroParams, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            throw new MacroException(e);
        }
    }

    /**
     * Builds one inline CSS declaration from a parameter, or returns an empty string if the
     * parameter is blank. For example, key "c" holding "red" with cssProperty "color" yields
     * "color: red; ", with a trailing space so results can be concatenated.
     */
    public String getCssStyle(Map macroParams, String cssProperty, String key) {
        if (StringUtils.isNotBlank((String) macroParams.get(key))) {
            return (cssProperty + ": " + macroParams.get(key) + "; ");
        } else {
            return "";
        }
    }

    @Override
    public String execute(Map<String, String> macroParams, String body, ConversionContext conversionContext) throws MacroExecutionException {

        boolean isExport = ExportUtils.isExport(conversionContext);

        // This output ignores hideEmptyBody and the other display parameters; the body is inserted
        // as-is after the title label, even when it is blank.
        if (isExport || "com.k15t.scroll.scroll-pdf".equals(conversionContext.getProperty("com.k15t.scroll.product.key"))) {
            return "<strong class='bv-pdf-tabs-label' style=\"text-decoration: underline\">" +
                    MacroUtilities.getTitleFromMacroParams(i18nResolver, macroParams) + "</strong>" +
                    "<div class='bv-pdf-tabs-pane'>" + body + "</div>";
        }

        // Load config and get parameters
        boolean hideEmptyBody = !"false".equals(macroParams.get(Tab.PARAM_HIDE_EMPTY_BODY));
        boolean defaultTab = MacroUtilities.getBooleanParameter(macroParams, Tab.PARAM_DEFAULTTAB, false);
        String contentCssClass = macroParams.get(Tab.PARAM_CSSCLASS);
        String tabIcon = macroParams.get(PARAM_TAB_ICON);

        // Only the literal string "false" turns hiding off. An absent value, "true" or "False" all
        // keep it on, so by default a blank body renders nothing.
        if (hideEmptyBody && StringUtils.isBlank(body)) {
            return "";
        }

        /* get default velocity context */
        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        /* set body and params */
        context.put("context", conversionContext.getPageContext());
        // Exposes this macro instance to the template as "action", giving it access to public
        // methods such as getCssStyle.
        context.put("action", this);
        context.put("body", body);

        context.put("title", MacroUtilities.getTitleFromMacroParams(i18nResolver, macroParams));
        // MacroUtilities URL-encodes the link id against the conversion context before it reaches
        // the template.
        context.put("linkId", MacroUtilities.getUrlEncodedId(macroParams.get(Tab.PARAM_LINK_ID), conversionContext));

        context.put("macroParams", macroParams);
        context.put("contentCssClass", contentCssClass);
        context.put("defaultTab", defaultTab);
        context.put("tabIcon", tabIcon);

        /* generate the output */
        return VelocityUtils.getRenderedTemplate(Tab.MACRO_BODY_TEMPLATE, context);
    }
}
