/*
 * Builds random alphanumeric strings with RandomStringUtils, ten characters long unless another
 * length is passed in.
 */
package ch.ixdenor.commons;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Generate a 10 digit alphanumrical unique id.
 *
 */
public class UniqueId {
    private static final int ID_LENGTH = 10;

    public static String generateUniqueId() {
        return generateUniqueId(ID_LENGTH);
    }

    public static String generateUniqueId(int length) {
        return RandomStringUtils.randomAlphanumeric(length);
    }
}
