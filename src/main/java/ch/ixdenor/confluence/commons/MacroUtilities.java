package ch.ixdenor.confluence.commons;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.links.linktypes.AbstractPageLink;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Parameter and context helpers shared by the macros.
 */
public final class MacroUtilities {

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_I18N = "i18n";

    private MacroUtilities() {
    }

    /**
     * The host's default velocity context plus the page context ("context"), the parameters
     * ("macroParams") and the body ("body") of the macro.
     */
    public static Map<String, Object> defaultVelocityContext(MacroExecutionContext ctx) {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("context", ctx.getPageContext());
        context.put("macroParams", ctx.getParams());
        context.put("body", ctx.getBody());
        return context;
    }

    /**
     * As defaultVelocityContext, plus a "dateFormatter" in the current user's locale and the
     * server's time zone.
     */
    public static Map<String, Object> defaultVelocityContextWithDateFormatter(MacroExecutionContext ctx,
            FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        Map<String, Object> context = defaultVelocityContext(ctx);
        context.put("dateFormatter", new DateFormatter(TimeZone.getDefault(), formatSettingsManager, localeManager));
        return context;
    }

    /**
     * "true" in any case gives true, any other non-blank value false; blank or missing gives the
     * default.
     */
    public static boolean getBooleanParameter(Map<?, ?> params, String name, boolean defaultValue) {
        String value = getValue(params, name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Blank, missing or not a number gives the default.
     */
    public static Integer getIntegerParameter(Map<?, ?> params, String name, Integer defaultValue) {
        String value = getValue(params, name);
        if (value != null) {
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * The parameter as it is; blank or missing gives the default.
     */
    public static String getStringParameter(Map<?, ?> params, String name, String defaultValue) {
        Object value = params == null ? null : params.get(name);
        if (value == null || StringUtils.isBlank(value.toString())) {
            return defaultValue;
        }
        return value.toString();
    }

    /**
     * The integer parameter as an html data attribute, e.g. " data-max='10' ".
     */
    public static String getIntegerParameterAsAttribute(Map<String, String> params, String name, Integer defaultValue) {
        Integer value = getIntegerParameter(params, name, defaultValue);
        return " data-" + name + "='" + (value == null ? "" : value.toString()) + "' ";
    }

    /**
     * The "title" parameter, else the text of the i18n key in parameter "i18n", else "".
     */
    public static String getTitleFromMacroParams(I18nResolver i18nResolver, Map<?, ?> params) {
        String title = getStringParameter(params, PARAM_TITLE, null);
        if (title != null) {
            return title;
        }
        String key = getStringParameter(params, PARAM_I18N, null);
        return key == null ? "" : i18nResolver.getText(key);
    }

    /**
     * As getTitleFromMacroParams(I18nResolver, Map), with the server's texts.
     */
    public static String getTitleFromMacroParams(Map<String, String> params) {
        String title = getStringParameter(params, PARAM_TITLE, null);
        if (title != null) {
            return title;
        }
        String key = getStringParameter(params, PARAM_I18N, null);
        return key == null ? "" : ConfluenceActionSupport.getTextStatic(key);
    }

    /**
     * The page's anchor for the link id (as headings get one), url-encoded, so that "#linkId" on
     * the page reaches it. A blank link id gives null.
     */
    public static String getUrlEncodedId(String linkId, ConversionContext conversionContext) {
        if (StringUtils.isBlank(linkId)) {
            return null;
        }
        String anchor = AbstractPageLink.generateAnchor(conversionContext.getPageContext(), linkId.trim());
        try {
            return URLEncoder.encode(anchor, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the page is rendered for the mobile view.
     */
    public static boolean isMobileView(ConversionContext conversionContext) {
        return conversionContext != null && "mobile".equals(conversionContext.getPropertyAsString("output-device-type"));
    }

    private static String getValue(Map<?, ?> params, String name) {
        String value = getStringParameter(params, name, null);
        return value == null ? null : value.trim();
    }
}
