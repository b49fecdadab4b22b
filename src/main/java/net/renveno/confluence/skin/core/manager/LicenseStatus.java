package net.renveno.confluence.skin.core.manager;

import com.atlassian.license.LicenseManager;

import org.springframework.stereotype.Component;

/**
 * The theme's licence status, asked of the host's licence service on every call.
 */
@Component
public class LicenseStatus {

    public static final String PLUGIN_KEY = "net.renveno.confluence.skin.core";

    /**
     * Valid only when the host holds a licence for the plug-in key.
     */
    public boolean isValidLicense() {
        return LicenseManager.getInstance().getLicense(PLUGIN_KEY) != null;
    }
}
