// Stand-in for the wiki server's API.
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Static helpers of the wiki server (also put into velocity contexts as "generalUtil").
 */
public class GeneralUtil {

    /** The version of the stand-in wiki server. */
    private static final String VERSION_NUMBER = "7.19.0";
    private static final String BUILD_NUMBER = "8804";

    private static SettingsManager settingsManager;

    /** Set by the stand-in server. */
    public static void setSettingsManager(SettingsManager manager) {
        settingsManager = manager;
    }

    public static Settings getGlobalSettings() {
        return settingsManager.getGlobalSettings();
    }

    public static String getVersionNumber() {
        return VERSION_NUMBER;
    }

    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static String escapeXml(String text) {
        return text == null ? null : StringEscapeUtils.escapeXml(text);
    }

    public static String htmlEncode(String text) {
        return text == null ? "" : StringEscapeUtils.escapeHtml(text);
    }

    /** Escapes only the quotes, for attribute values. */
    public static String htmlEscapeQuotes(String text) {
        return text == null ? "" : text.replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static String urlEncode(String text) {
        try {
            return text == null ? null : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
