/*
 * Renders a configurable button or text link from the macro parameters through one Velocity
 * template. The new-renderer entry point marks the mobile view in the parameter map and delegates
 * to the legacy execute method. That method reads the link, title, class, style, icons, float and
 * width, and resolves a content reference to a URL only when no direct link is given. It picks the
 * colour by style: links fall back to the space colour scheme, buttons to an empty string.
 * Everything goes into one context for the template.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;
import java.util.Optional;

import net.renveno.confluence.skin.core.service.content.ContentService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ButtonThemeMacro extends BaseMacro implements Macro {
    /**
     * The two accepted values of the style parameter; only STYLE_LINK is compared against.
     */
    protected static final String STYLE_BUTTON = "button";
    protected static final String STYLE_LINK = "link";
    protected static final String PARAM_ID = "id";
    protected static final String PARAM_CLASS = "class";
    protected static final String PARAM_LINK = "link";
    protected static final String PARAM_CONTENT_LINK = "contentLink";
    protected static final String PARAM_FLOAT = "float";
    protected static final String PARAM_WIDTH = "width";
    /**
     * Parameter that selects between link and button styling; it defaults to STYLE_BUTTON.
     */
    protected static final String PARAM_STYLE = "link_or_button";
    protected static final String PARAM_LINK_COLOR = "link_color";
    private static final String PARAM_BUTTON_ICON_FONT = "buttonIconFont";
    private static final String PARAM_BUTTON_ICON_ATTACHMENT = "buttonIconAttachment";
    private static final String MACRO_BODY_TEMPLATE_BUTTON = "net/renveno/confluence/skin/core/theme/templates/macros/buttons-theme.vm";
    /**
     * Public because it names both the parameter that carries the mobile flag and the matching
     * template key.
     */
    public static final String IS_MOBILE_DEVICE = "isMobileDevice";
    private final ColourSchemeManager colourSchemeManager;
    private final ContentService contentService;
    private final I18nResolver i18nResolver;

    /**
     * The content service turns a content reference into a page and then into a URL for the
     * template.
     */
    @Autowired
    public ButtonThemeMacro(
            @ComponentImport ColourSchemeManager colourSchemeManager,
            ContentService contentService,
            @ComponentImport I18nResolver i18nResolver) {
        this.colourSchemeManager = colourSchemeManager;
        this.contentService = contentService;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public boolean isInline() {
        return true;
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
        // Stays null unless the render context is a page context, which disables the space-colour
        // lookup for links.
        String spaceKey = null;

        if (renderContext instanceof PageContext) {
            PageContext pageContext = (PageContext) renderContext;
            spaceKey = pageContext.getSpaceKey();
        }

        // Normally set by the conversion-context execute method, but an author-supplied value is
        // read the same way.
        Boolean mobileDevice = MacroUtilities.getBooleanParameter(macroParams, IS_MOBILE_DEVICE, false);

        // link can be direct or have reference to a content
        String contentLinkStr = MacroUtilities.getStringParameter(macroParams, PARAM_CONTENT_LINK, "");
        String link = MacroUtilities.getStringParameter(macroParams, PARAM_LINK, "");

        String title = MacroUtilities.getTitleFromMacroParams(i18nResolver, macroParams);
        String className = MacroUtilities.getStringParameter(macroParams, PARAM_CLASS, "");
        String style = MacroUtilities.getStringParameter(macroParams, PARAM_STYLE, STYLE_BUTTON);
        String buttonIconFont = MacroUtilities.getStringParameter(macroParams, PARAM_BUTTON_ICON_FONT, "");
        String buttonIconAttachment = MacroUtilities.getStringParameter(macroParams, PARAM_BUTTON_ICON_ATTACHMENT, "");

        // Remains empty unless the content reference is resolved below, so the template then gets
        // an empty contentLink.
        Optional<String> contentUrl = Optional.empty();

        // if no link was provided explicitly then
        //		try to resolve content link
        if (StringUtils.isEmpty(link) && !StringUtils.isEmpty(contentLinkStr)) {
            Optional<AbstractPage> contentLinkContent = this.contentService.getContent(contentLinkStr, renderContext);
            contentUrl = contentService.getContentUrl(contentLinkContent);
        }

        // Any value other than exactly "link" is styled as a button.
        boolean isLink = style.equals(STYLE_LINK);
        String color = "";
        if (isLink) {   // link styling
            // Both checks guard the colour-scheme lookup; if either fails the colour stays empty
            // even when link_color is given, e.g. style=link with a non-page render context gives
            // "".
            if (colourSchemeManager != null && spaceKey != null)
                color = MacroUtilities.getStringParameter(macroParams, PARAM_LINK_COLOR, colourSchemeManager.getSpaceColourScheme(spaceKey).get("property.style.linkcolour"));
        } else { // button styling
            // Buttons have no scheme fallback; the given colour is only trimmed, so "  #333 "
            // becomes "#333".
            color = MacroUtilities.getStringParameter(macroParams, PARAM_LINK_COLOR, "").trim();
        }

        String floating = MacroUtilities.getStringParameter(macroParams, PARAM_FLOAT, "");
        String width = MacroUtilities.getStringParameter(macroParams, PARAM_WIDTH, "");

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        // The template also receives the raw render context, the macro itself and the full
        // parameter map besides the resolved values.
        context.put("context", renderContext);
        context.put("action", this);
        context.put("macroParams", macroParams);

        context.put("classname", className);
        context.put("title", title);
        // An unresolved or absent content reference is passed as an empty string, never as an
        // Optional.
        context.put(PARAM_CONTENT_LINK, contentUrl.orElse(""));
        context.put(PARAM_LINK, link);
        context.put(PARAM_FLOAT, floating);
        context.put(PARAM_WIDTH, width);
        context.put("color", color);
        context.put(IS_MOBILE_DEVICE, mobileDevice);
        context.put("isLink", isLink);
        context.put("style", style);
        context.put(PARAM_BUTTON_ICON_FONT, buttonIconFont);
        context.put(PARAM_BUTTON_ICON_ATTACHMENT, buttonIconAttachment);

        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE_BUTTON, context);
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        if (MacroUtilities.isMobileView(context)) {
            // Writes the flag into the caller's map so the legacy execute picks it up as an
            // ordinary parameter.
            parameters.put(IS_MOBILE_DEVICE, "true");
        }

        try {
            // Delegates with the page context, which the legacy method needs for the space key.
            return execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

}
