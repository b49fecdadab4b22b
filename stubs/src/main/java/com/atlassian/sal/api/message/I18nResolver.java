// Stand-in for the wiki server's API.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks texts up in the i18n bundles (.properties files on the classpath) that the host added, in
 * the order added. A missing key gives the key itself; {0}-style arguments are filled in with
 * MessageFormat.
 */
public class I18nResolver {

    private static final List<String> BUNDLES = new CopyOnWriteArrayList<String>();
    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /** Adds a bundle base name, e.g. "net/renveno/confluence/skin/core/i18n", as a plug-in's descriptor names it. */
    public static void addBundle(String baseName) {
        if (!BUNDLES.contains(baseName)) {
            BUNDLES.add(baseName);
        }
    }

    /** The static lookup behind getText and ConfluenceActionSupport.getTextStatic. */
    public static String lookup(String key, Object... arguments) {
        if (key == null) {
            return null;
        }
        String text = key;
        for (String baseName : BUNDLES) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, Locale.ENGLISH,
                        I18nResolver.class.getClassLoader(), CONTROL);
                if (bundle.containsKey(key)) {
                    text = bundle.getString(key);
                    break;
                }
            } catch (MissingResourceException e) {
                // a bundle that is not on the classpath has no texts
            }
        }
        return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, arguments);
    }

    public String getText(String key) {
        return lookup(key);
    }

    public String getText(String key, Serializable... arguments) {
        return lookup(key, (Object[]) arguments);
    }
}
