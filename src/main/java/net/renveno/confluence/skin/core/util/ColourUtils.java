/*
 * Parses hex colours and lightens them by converting RGB to HSL, shifting the lightness and
 * converting back. lighten parses with hexToColor and builds each RGB component of its result with
 * channel.
 */
package net.renveno.confluence.skin.core.util;

import java.awt.Color;

import org.apache.log4j.Logger;

/**
 * Hex colour helpers ("#rgb" or "#rrggbb", the "#" optional).
 */
public final class ColourUtils {

    private static final Logger log = Logger.getLogger(ColourUtils.class);

    private ColourUtils() {
    }

    /**
     * @throws IllegalArgumentException if the value is no hex colour
     */
    public static Color hexToColor(String hex) {
        // Null is treated like an empty string, so it fails the pattern below and the message
        // reads "Not a hex colour: null".
        String value = hex == null ? "" : hex.trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        if (!value.matches("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Not a hex colour: " + hex);
        }
        // The short form doubles each digit, e.g. "abc" becomes "aabbcc".
        if (value.length() == 3) {
            value = new String(new char[]{value.charAt(0), value.charAt(0), value.charAt(1), value.charAt(1),
                    value.charAt(2), value.charAt(2)});
        }
        return new Color(Integer.parseInt(value, 16));
    }

    /**
     * Raises the lightness (HSL) by amount percentage points, e.g. lighten("#000000", 10) gives
     * "#1a1a1a". A value that is no hex colour is returned as it is.
     */
    public static String lighten(String colour, double amount) {
        Color color;
        try {
            color = hexToColor(colour);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage());
            // Invalid input is logged at warn level and handed back unchanged instead of failing
            // the caller.
            return colour;
        }
        double r = color.getRed() / 255d;
        double g = color.getGreen() / 255d;
        double b = color.getBlue() / 255d;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2;
        double h = 0;
        double s = 0;
        // Equal channels mean a grey: hue and saturation stay 0, and all three channels come out
        // equal to the new lightness.
        if (max != min) {
            double d = max - min;
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h /= 6;
        }
        // Clamped to 0..1, so a negative amount darkens and large amounts stop at black or white.
        l = Math.min(1, Math.max(0, l + amount / 100));
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        // Red takes the hue shifted a third forward and blue a third back; channel wraps any
        // result outside 0..1.
        return String.format("#%02x%02x%02x", channel(p, q, h + 1d / 3), channel(p, q, h), channel(p, q, h - 1d / 3));
    }

    private static int channel(double p, double q, double t) {
        // One wrap is enough because the hue lies in 0..1 and callers shift it by at most a third.
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        double v;
        if (t < 1d / 6) {
            v = p + (q - p) * 6 * t;
        } else if (t < 1d / 2) {
            v = q;
        } else if (t < 2d / 3) {
            v = p + (q - p) * (2d / 3 - t) * 6;
        } else {
            v = p;
        }
        return (int) Math.round(v * 255);
    }
}
