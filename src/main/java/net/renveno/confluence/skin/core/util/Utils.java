/*
 * Builds a new XStream wrapper on each call, with BvEnumConverter registered at priority 1 and
 * BaseColourScheme serialised under the element name "colourScheme".
 */
package net.renveno.confluence.skin.core.util;

import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;
import com.atlassian.confluence.themes.BaseColourScheme;
import com.thoughtworks.xstream.converters.enums.BvEnumConverter;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Utils {

    public static XStreamManagerCompat getXStream() {
        XStreamManagerCompat xStreamManagerCompat = new XStreamManagerCompat();
        xStreamManagerCompat.registerConverter(new BvEnumConverter(), 1);
        xStreamManagerCompat.alias("colourScheme", BaseColourScheme.class);
        return xStreamManagerCompat;
    }
}
