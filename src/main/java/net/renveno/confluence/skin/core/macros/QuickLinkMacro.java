/*
 * Builds a Velocity context from the macro parameters and renders a link template that shows an
 * image, an icon font or an image given by full URL. Before rendering it rewrites bare in-page
 * anchors to carry the current page's anchor prefix. It also checks both colour parameters and
 * returns a formatted error instead of the link if either fails to parse, and it picks one image
 * source. The XhtmlContent used for those error boxes arrives through its setter rather than
 * through a constructor.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.links.linktypes.AbstractPageLink;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

import net.renveno.confluence.skin.core.util.ColourUtils;
import net.renveno.confluence.skin.core.util.ThemeMacroUtilities;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

/**
 * a macro to insert an image that links to a specific confluence page or external page
 *
 */
public class QuickLinkMacro implements Macro {

    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/quicklink.vm";

    /**
     * Resolved against the base URL. The image parameter is appended as the file name, e.g. "<base
     * URL>/download/resources/net.renveno.confluence.skin.core/img-core/quicklink/arrow.png".
     */
    private static final String PATH_IMAGES = "/download/resources/net.renveno.confluence.skin.core/img-core/quicklink/";
    private static final String PARAM_NEW_TAB = "openInNewTab";
    private static final String CONTEXT_TARGET = "target";

    private XhtmlContent xhtmlContent;

    public String execute(Map<String, String> params, String body, ConversionContext cc) throws MacroExecutionException {
        MacroExecutionContext ctx = new MacroExecutionContext(params, body, cc.getPageContext());

        // putAll copies every raw parameter after the title is set, so a parameter named "title"
        // replaces it; the later puts for link and image override the raw values stored here.
        Map<String, Object> context = MacroUtilities.defaultVelocityContext(ctx);
        context.put("title", MacroUtilities.getTitleFromMacroParams(params));
        context.putAll(params);

        String link = params.get("link");
        // The prefix is built with an empty anchor name, so it ends where a section name would
        // begin.
        String currentPageAnchorPrefix = "#" + AbstractPageLink.generateAnchor(cc.getPageContext(), "");
        // Handle special case where the link is just a link to a section of the same page.
        if (StringUtils.isNotBlank(link) && link.startsWith("#") && !link.startsWith(currentPageAnchorPrefix)) {
            context.put("link", currentPageAnchorPrefix + link.substring(1));
        }

        String color = params.get("color");
        // Only a parsable hex colour is accepted, and any exception from the parse returns the
        // error box with nothing else rendered. The unique id is created only when a colour is
        // set, from this class, the page context and the parameters.
        if(StringUtils.isNotEmpty(color))
            try {
                ColourUtils.hexToColor(color);
                context.put("quickLinkColor", color);
                context.put("macroUniqueId", ThemeMacroUtilities.createUniqueID(this.getClass(), cc.getPageContext(), params));
            } catch (Exception e) {
                return ThemeUtils.formatHTMLError(xhtmlContent, "Error", ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.bv-quicklink.error.color.invalid"));
            }

        String iconFontColor = params.get("iconFontColor");
        // The icon colour gets the same check and goes into the context unchanged once it parses.
        if(StringUtils.isNotEmpty(iconFontColor))
            try {
                ColourUtils.hexToColor(iconFontColor);
                context.put("iconFontColor", iconFontColor);
            } catch (Exception e) {
                return ThemeUtils.formatHTMLError(xhtmlContent, "Error", ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.bv-quicklink.error.iconFontColor.invalid"));
            }

        // Only one source is used, in the order url, iconFont, image; for example, with both url
        // and image set, image keeps its raw file name from putAll and no full URL is built.
        if(StringUtils.isNotBlank(params.get("url"))) {

            // Let the user choose between:
            // a.) the full URL of the image if called: url
            // b.) the name of the icon font if called: iconFont
            // c.) or just the name of the image, which was uploaded.

            context.put("url", MacroUtilities.getStringParameter(params, "url", ""));
        } else if(StringUtils.isNotBlank(params.get("iconFont"))) {
            context.put("iconFont", MacroUtilities.getStringParameter(params, "iconFont", ""));
        } else if (StringUtils.isNotBlank(params.get("image"))){
            // Overwrites the raw file name that putAll stored under the same key.
            String image = GeneralUtil.getGlobalSettings().getBaseUrl() + PATH_IMAGES + MacroUtilities.getStringParameter(params, "image", "");
            context.put("image", image);
        }

        // When the parameter is missing or false, target stays unset, so the template gets no
        // _blank.
        if(MacroUtilities.getBooleanParameter(params, PARAM_NEW_TAB, false)) {
            context.put(CONTEXT_TARGET, "_blank");
        }

        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
    }


    public Macro.BodyType getBodyType() {
        return BodyType.NONE;
    }


    public Macro.OutputType getOutputType() {
        return OutputType.INLINE;
    }
    
    /**
     * Must be called before any colour error is formatted, because those paths pass this field to
     * the error formatter.
     */
    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

}
