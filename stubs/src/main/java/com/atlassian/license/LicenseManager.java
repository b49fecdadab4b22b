// Stand-in for the wiki server's API.
package com.atlassian.license;

/**
 * The licences installed on the server: only the wiki server's own ("CONF"). No other licence
 * exists and none can be added.
 */
public final class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final License serverLicense = new License("CONF", "Stand-in Wiki Organisation");

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /** The licence for the product key, or null when there is none. */
    public License getLicense(String product) {
        return serverLicense.getProduct().equals(product) ? serverLicense : null;
    }
}
