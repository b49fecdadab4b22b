package net.renveno.confluence.skin.core.manager;

import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Licence check for the licensed macros.
 */
@Component
public class RegistrationManager {

    private final LicenseStatus licenseStatus;
    private final XhtmlContent xhtmlContent;
    private final I18nResolver i18nResolver;

    @Autowired
    public RegistrationManager(LicenseStatus licenseStatus, @ComponentImport XhtmlContent xhtmlContent, @ComponentImport I18nResolver i18nResolver) {
        this.licenseStatus = licenseStatus;
        this.xhtmlContent = xhtmlContent;
        this.i18nResolver = i18nResolver;
    }

    /**
     * Blank with a valid licence, else an error box naming the macro. The label may be an i18n
     * key or an already translated text; a text that is no key stays as it is.
     */
    public String getMacroLicenseError(String macroLabel) {
        if (licenseStatus.isValidLicense()) {
            return "";
        }
        String label = macroLabel == null ? "" : i18nResolver.getText(macroLabel);
        return ThemeUtils.formatHTMLError(xhtmlContent, label,
                i18nResolver.getText("net.renveno.confluence.skin.core.macros.error.license", label));
    }
}
