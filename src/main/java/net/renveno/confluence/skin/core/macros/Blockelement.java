/*
 * Renders a titled block around a rich-text body through a Velocity template, taking its look from
 * the space's theme configuration and design. The ConversionContext entry records on the thread
 * whether output is for mobile, then delegates to the RenderContext entry. That entry builds the
 * template map: design name, style class, minimize flags, header and footer button settings with
 * translated labels, and every raw macro parameter. A whitespace-only body renders nothing unless
 * hideEmptyBody is false. The macro itself goes into the map as action, which gives the template
 * access to its public helpers.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.ThemeConfigurationMap;
import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.designs.DesignModuleDescriptor;
import net.renveno.confluence.skin.core.util.ThemeMacroUtilities;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class Blockelement extends BaseMacro implements Macro {

    public static final String PLUGIN_ID_KEY = Blockelement.class.getCanonicalName();

    // known parameters
    protected static final String PARAM_BLOCK_CSS = "guBlockCssClass";
    protected static final String PARAM_I18N = "i18n";
    protected static final String PARAM_TITLE = "title";
    protected static final String PARAM_MIN = "minimize";

    private static final String SUFFIX_DESIGN_FLAT = "_flat";
    private static final String SUFFIX_DESIGN_NORMAL = "_normal";

    private final static String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/blockelement.vm";

    private final GuThemeHelper guThemeHelper;
    private final DesignManager designManager;
    private final I18nResolver i18nResolver;

    /**
     * Per-thread state, as the macro is shared by concurrent renders. It is set on each call through
     * the ConversionContext entry point and cleared when that call ends, and read by the
     * RenderContext entry point and by the template via isMobileDevice().
     */
    private final ThreadLocal<Boolean> isMobileDevice = ThreadLocal.withInitial(() -> false);


    @Autowired
    public Blockelement(GuThemeHelper guThemeHelper, DesignManager designManager,
                        @ComponentImport I18nResolver i18nResolver) {
        this.guThemeHelper = guThemeHelper;
        this.designManager = designManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        // The flag must be set before delegating, because the RenderContext entry reads it from
        // the thread rather than from a parameter.
        isMobileDevice.set(MacroUtilities.isMobileView(context));
        try {
            return execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            // The inner MacroException is wrapped, so callers of this interface only see
            // MacroExecutionException.
            throw new MacroExecutionException(e);
        } finally {
            isMobileDevice.remove();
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

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return true;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    /**
     * When this entry is called directly rather than through the ConversionContext entry, the
     * thread-local flag holds its initial false, so mobile handling is off.
     */
    public String execute(Map macroParams, String body, RenderContext renderContext)
            throws MacroException {


        // hideEmptyBody defaults to true. A body of only spaces and newlines therefore yields an
        // empty string before any theme lookup happens.
        if (MacroUtilities.getBooleanParameter(macroParams, "hideEmptyBody", true) && StringUtils.isBlank(body.trim())) {
            return "";
        }

        // spaceKey stays null when the render context is not a PageContext. The theme
        // configuration and design are then looked up with null.
        String spaceKey = null;
        if (renderContext instanceof PageContext) {
            PageContext pageContext = (PageContext) renderContext;
            spaceKey = pageContext.getSpaceKey();
        }

        ThemeConfigurationMap themeConfiguration = guThemeHelper.getThemeConfiguration(spaceKey);
        // get current design of the space or the global one
        DesignModuleDescriptor design = this.designManager.getSpaceOrGlobalDesignDescriptor(spaceKey);
        // An explicit design parameter overrides the design's default titled-panel class name.
        String designName = MacroUtilities.getStringParameter(macroParams, "design", design.getSkin().getTitledPanelBoxClassname());


        String style = null;
        // Only the normal design gets a style class. The value comes from the style parameter,
        // else the theme's style_toolbar_blockelement entry, else bt_set_1, and is then prefixed;
        // with neither set, the result is block-element-bt_set_1. Other designs leave style null.
        if ("normal".equals(designName)) {
           if (StringUtils.isNotBlank((String)macroParams.get("style"))) {
              style = (String)macroParams.get("style");
           } else {
              style = themeConfiguration.getCssStyle("style_toolbar_blockelement");
           }
           
            if (StringUtils.isBlank(style)) {
                style = "bt_set_1";
            }
            style = "block-element-" + style;
        }


        // user may decide to override the global setting via macro parameter
        boolean showMinimizeButton = !isMobileDevice.get() && MacroUtilities.getBooleanParameter(macroParams, "true_false_minimize_button", true)
                && themeConfiguration.isTrue("true_false_minimize_button") && design.getSkin().hasMinMaxButton();

        // define output parameters for velocity template
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // Raw parameters go in first, so the computed entries below replace any parameter of the
        // same name. For example, a style parameter of bt_set_2 ends up in the map as
        // block-element-bt_set_2 under the normal design, and as null under any other design.
        context.putAll(macroParams);
        context.put("context", renderContext);
        context.put("action", this);
        context.put("macroParams", macroParams);
        context.put("id", ThemeMacroUtilities.createUniqueID(getClass(), renderContext, macroParams));
        context.put("showHeader", MacroUtilities.getBooleanParameter(macroParams, "showHeader", true));
        context.put("contentType", MacroUtilities.getStringParameter(macroParams, "contentType", ""));

        context.put("guBlockCssClass", MacroUtilities.getStringParameter(macroParams, PARAM_BLOCK_CSS, ""));
        // minimize needs two things: the button may be shown, and the minimize parameter, which
        // defaults to false, is true. The button may be shown only when output is not mobile, the
        // parameter and theme enable it, and the skin supports it.
        context.put("minimize", showMinimizeButton && MacroUtilities.getBooleanParameter(macroParams, PARAM_MIN, false));
        context.put("design", designName);
        context.put("showBr", MacroUtilities.getBooleanParameter(macroParams, "showBr", false));

        context.put("contentCssClass", MacroUtilities.getStringParameter(macroParams, "contentCssClass", ""));
        context.put("showMinimizeButton", showMinimizeButton);
        context.put("style", style);
        context.put("title", MacroUtilities.getTitleFromMacroParams(i18nResolver, macroParams));
        context.put("body", body);


        // Reads the same thread-local flag that drove showMinimizeButton, so both agree within one
        // render.
        context.put("isMobileDevice", isMobileDevice.get());
        // for global theme configurations
        context.put("themeConfiguration", themeConfiguration);
        
        // Access to i18n service
        context.put("i18n", i18nResolver);
        context.put("spaceKey", spaceKey);

        context.put("headerButtonShow", MacroUtilities.getBooleanParameter(macroParams, "headerButtonShow", false));
        context.put("headerButtonLink", MacroUtilities.getStringParameter(macroParams, "headerButtonLink", ""));
        String headerButtonTextParam = MacroUtilities.getStringParameter(macroParams, "headerButtonText", "");
        String headerButtonText = headerButtonTextParam;
        // use the parameter value as translation key, fall back to the value itself
        if (!StringUtils.isEmpty(headerButtonTextParam)) {
            String translation = i18nResolver.getText(headerButtonTextParam);
            if (!StringUtils.isEmpty(translation)) {
                headerButtonText = translation;
            }
        }
        context.put("headerButtonText", headerButtonText);
        context.put("headerButtonIconAttachment", MacroUtilities.getStringParameter(macroParams, "headerButtonIconAttachment", ""));
        context.put("headerButtonIconFont", MacroUtilities.getStringParameter(macroParams, "headerButtonIconFont", ""));
        context.put("headerButtonStyle", MacroUtilities.getStringParameter(macroParams, "headerButtonStyle", ""));
        context.put("headerButtonClass", MacroUtilities.getStringParameter(macroParams, "headerButtonClass", ""));

        context.put("headerIconShow", MacroUtilities.getBooleanParameter(macroParams, "headerIconShow", false));
        context.put("headerIcon", MacroUtilities.getStringParameter(macroParams, "headerIcon", ""));
        context.put("headerIconUrl", MacroUtilities.getStringParameter(macroParams, "headerIconUrl", ""));
        context.put("headerIconClass", MacroUtilities.getStringParameter(macroParams, "headerIconClass", ""));

        String footerButtonTextParam = MacroUtilities.getStringParameter(macroParams, "footerButtonText", "");
        String footerButtonText = footerButtonTextParam;
        // Same lookup as for the header text. The parameter is tried as an i18n key and kept as
        // written when the resolver returns null or empty.
        if( !StringUtils.isEmpty(footerButtonTextParam) ) {
            String translation = i18nResolver.getText(footerButtonTextParam);
            if (!StringUtils.isEmpty(translation)) {
                footerButtonText = translation;
            }
        }
        context.put("footerButtonShow", MacroUtilities.getBooleanParameter(macroParams, "footerButtonShow", false));
        context.put("footerButtonLink", MacroUtilities.getStringParameter(macroParams, "footerButtonLink", ""));
        context.put("footerButtonText", footerButtonText);
        context.put("footerButtonIconFont", MacroUtilities.getStringParameter(macroParams, "footerButtonIconFont", ""));
        context.put("footerButtonIconAttachment", MacroUtilities.getStringParameter(macroParams, "footerButtonIconAttachment", ""));
        context.put("footerButtonStyle", MacroUtilities.getStringParameter(macroParams, "footerButtonStyle",""));
        context.put("footerButtonClass", MacroUtilities.getStringParameter(macroParams, "footerButtonClass",""));


        // render
        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
    }

    /**
     * Builds one CSS declaration from a parameter. For example, cssProperty color with the value
     * red under key gives "color: red; ". A blank or missing value gives an empty string.
     */
    public String getCssStyle(Map macroParams, String cssProperty, String key) {
        if (StringUtils.isNotBlank((String) macroParams.get(key))) {
            return cssProperty + ": " + (String) macroParams.get(key) + "; ";
        }
        return "";
    }

    /**
     * True only when the parameter under key is present and not blank, the same condition
     * getCssStyle uses.
     */
    public boolean hasCssStyle(Map macroParams, String key) {
        if (StringUtils.isNotBlank((String) macroParams.get(key))) {
            return true;
        }
        return false;
    }


    /**
     * Returns the current thread's flag; outside a ConversionContext call it is false.
     */
    public boolean isMobileDevice() {
        return isMobileDevice.get();
    }

}
