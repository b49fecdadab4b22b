/*
 * A Spring component that keeps the theme's core managers for callers and, in its constructor,
 * hands five import/export-aware managers to ThemeImportExportManager. That registration happens
 * when Spring creates this bean, before any caller uses it. Afterwards, callers only read through
 * the getters and getThemeConfiguration, which passes a space key, or null for the global
 * configuration, to ThemeConfigurationManager.
 */
package net.renveno.confluence.skin.core;

import net.renveno.confluence.skin.core.macros.categories.MenuManager;
import net.renveno.confluence.skin.core.macros.dashboards.DashboardManager;
import net.renveno.confluence.skin.core.macros.sections.SectionService;
import net.renveno.confluence.skin.core.macros.spaceadmin.SpaceAdminManager;
import net.renveno.confluence.skin.core.manager.GuTemplateManager;
import net.renveno.confluence.skin.core.manager.LandingPageManager;
import net.renveno.confluence.skin.core.manager.LicenseStatus;
import net.renveno.confluence.skin.core.themeconfig.ImportExportAware;
import net.renveno.confluence.skin.core.themeconfig.ThemeConfigurationManager;
import net.renveno.confluence.skin.core.themeconfig.ThemeImportExportManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The theme's facade for macros, actions, conditions and templates. It also registers the theme's
 * configuration managers for import and export (the design manager registers itself).
 */
@Component
public class GuThemeHelper {

    /**
     * Only these five are kept; the import/export manager and the menu, section and space admin
     * services are used in the constructor alone.
     */
    private final LicenseStatus licenseStatus;
    private final ThemeConfigurationManager themeConfigurationManager;
    private final DashboardManager dashboardManager;
    private final LandingPageManager landingPageManager;
    private final GuTemplateManager guTemplateManager;

    /**
     * Spring injects every dependency through this constructor.
     */
    @Autowired
    public GuThemeHelper(LicenseStatus licenseStatus, ThemeConfigurationManager themeConfigurationManager,
                         DashboardManager dashboardManager, LandingPageManager landingPageManager,
                         GuTemplateManager guTemplateManager, ThemeImportExportManager themeImportExportManager,
                         MenuManager menuManager, SectionService sectionService, SpaceAdminManager spaceAdminManager) {
        this.licenseStatus = licenseStatus;
        this.themeConfigurationManager = themeConfigurationManager;
        this.dashboardManager = dashboardManager;
        this.landingPageManager = landingPageManager;
        this.guTemplateManager = guTemplateManager;
        // addManager receives them in array order: dashboards, theme configuration, menus,
        // sections, space admin. Each further instance of this class would call it again with the
        // same managers.
        for (ImportExportAware manager : new ImportExportAware[]{dashboardManager, themeConfigurationManager, menuManager, sectionService, spaceAdminManager}) {
            themeImportExportManager.addManager(manager);
        }
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    /**
     * The merged configuration of the space, or the global one for a null key.
     */
    public ThemeConfigurationMap getThemeConfiguration(String spaceKey) {
        // Nothing is cached here; each call goes to ThemeConfigurationManager.
        return themeConfigurationManager.getThemeConfiguration(spaceKey);
    }

    public ThemeConfigurationManager getThemeConfigurationManager() {
        return themeConfigurationManager;
    }

    public DashboardManager getDashboardManager() {
        return dashboardManager;
    }

    public LandingPageManager getLandingPageManager() {
        return landingPageManager;
    }

    public GuTemplateManager getGuTemplateManager() {
        return guTemplateManager;
    }
}
