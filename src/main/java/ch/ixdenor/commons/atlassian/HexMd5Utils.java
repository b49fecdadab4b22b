/*
 * Hashes a string to hex MD5, which is 32 characters, and can keep only the trailing part of the
 * hash.
 */
package ch.ixdenor.commons.atlassian;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class HexMd5Utils {

    private HexMd5Utils() {
    }

    public static String digest(String input) {
        return DigestUtils.md5Hex(input);
    }

    public static String digest(String input, int length) {
        // StringUtils.right keeps the last length characters; a length over 32 returns the whole
        // hash.
        return StringUtils.right(digest(input), length);
    }
}
