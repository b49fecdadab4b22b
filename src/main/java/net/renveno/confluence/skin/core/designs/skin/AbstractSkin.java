/*
 * Base class for the skins: it gives a default answer for every Skin option and lets subclasses
 * override single options or the key lists. The constructor builds the skin key and fills three
 * lists (color keys, advanced settings and opacity color keys) through the define* hooks, which
 * subclasses may override to replace the lists. Options tied to dark features read the current
 * dark feature set on each call through isDarkFeatureEnabled. showNavigationBar combines sitemesh
 * page properties with dark features into one show or hide decision.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.opensymphony.module.sitemesh.HTMLPage;

import java.util.ArrayList;
import java.util.List;

import net.renveno.confluence.skin.core.darkfeature.DarkFeatureKeys;
import net.renveno.confluence.skin.core.designs.skin.config.SkinAdvancedSettings;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSkin implements Skin {

    /**
     * Initialized at declaration, so the lists already exist when the constructor passes them to
     * the define* hooks.
     */
    private List<String> colorKeys = new ArrayList<>();
    private List<String> advancedSettings = new ArrayList<>();
    private List<String> opacityColorKeys = new ArrayList<>();
    private final String key;
    private DarkFeaturesManager darkFeaturesManager;

    public AbstractSkin(String skin, DarkFeaturesManager darkFeaturesManager) {
        // The key is the given name with a "skin-" prefix, for example "bernina" becomes
        // "skin-bernina".
        this.key = "skin-" + skin;
        this.darkFeaturesManager = darkFeaturesManager;
        // These hooks run inside this constructor, before the subclass constructor body, so
        // overrides must not depend on subclass fields.
        defineColorKeys(this.colorKeys);
        defineAdvancedSettings(this.advancedSettings);
        defineOpacityColorKeys(this.opacityColorKeys);
    }

    @Override
    public Boolean hasLeftSearch() {
        return isDarkFeatureEnabled(DarkFeatureKeys.HEADER_SEARCH_LEFT);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Boolean hasConfluenceLook() {
        return false;
    }

    @Override
    public String getTitledPanelBoxClassname() {
        return "flat";
    }

    @Override
    public Boolean hasMinMaxButton() {
        return true;
    }

    @Override
    public Boolean showSpaceLogoInSidebar() {
        return true;
    }

    @Override
    public Boolean hasMenuPartOfSecondaryHeaderInDropdown() {
        // dark feature based default
        return isDarkFeatureEnabled(DarkFeatureKeys.HEADER_DROPDOWN_ENABLED);
    }

    @Override
    public Boolean showBottomSectionAttachmentMacro() {
        return true;
    }

    @Override
    public Boolean showBottomSectionCommentsMacro() {
        return true;
    }

    @Override
    public Boolean showBottomSectionLabelMacro() {
        return true;
    }

    /**
     * Dark features are looked up again on every call and nothing is cached, so a toggled feature
     * takes effect on the next call.
     */
    protected Boolean isDarkFeatureEnabled(String darkFeature) {
        return this.darkFeaturesManager.getDarkFeatures().isFeatureEnabled(darkFeature);
    }

    @Override
    public List<String> getColorKeys() {
        // Returns the live list held by the skin and not a copy, so changes made by a caller
        // change what this skin reports.
        return this.colorKeys;
    }

    @Override
    public List<String> getAdvancedSettings() {
        return this.advancedSettings;
    }

    protected void defineColorKeys(List<String> colorKeys) {
        colorKeys.add("color_footer");
        colorKeys.add("color_footer_links");
        colorKeys.add("color_footer_links_head");
        colorKeys.add("color_aui_header");
        colorKeys.add("color_topbar_trigger_color");
        colorKeys.add("color_topbar_trigger_color_hover");
        colorKeys.add("color_main_column_header");
        colorKeys.add("color_links");
        colorKeys.add("color_links_special");
        colorKeys.add("color_mainmenu_item_hover_color");
        colorKeys.add("color_mainmenu_item_header_image_color");
        colorKeys.add("color_mainmenu_item_header_image_hover_color");
        colorKeys.add("color_header_border_footer");
        colorKeys.add("color_header_font_flat");
        colorKeys.add("color_active_tab");
    }

    protected void defineAdvancedSettings(List<String> advancedSettings) {
        advancedSettings.addAll(SkinAdvancedSettings.ALL);
    }

    /**
     * Two of these keys are property-style names that are not in the color key list;
     * isOpacityColor matches them exactly, and case counts.
     */
    protected void defineOpacityColorKeys(List<String> opacityColorKeys) {
        opacityColorKeys.add("color_aui_header");
        opacityColorKeys.add("property.style.searchfieldbgcolour");
        opacityColorKeys.add("property.style.topbarmenuselectedbgcolour");
    }

    @Override
    public Boolean isOpacityColor(String colorKey) {
        return opacityColorKeys.contains(colorKey);
    }

    /**
     * With no sitemesh page the bar is always shown. Otherwise, a landing page title together with
     * LANDINGPAGE_NAVIGATION_DISABLED hides it. If not hidden there, it is shown when a landing
     * page title, a space name or the given title is non-empty, and the body class contains
     * neither "contenteditor" nor "dashboard". A "dashboard" body class hides it only while
     * DASHBOARD_NAVIGATION_DISABLED is on. For example, title "Home", body class "dashboard" and
     * that feature on gives false. A missing body class counts as neither editor nor dashboard.
     */
    @Override
    public Boolean showNavigationBar(HTMLPage sitemeshPage, String title) {

        if (sitemeshPage == null) {
            return true;
        }

        // On landing page and nav is disabled
        if (StringUtils.isNotEmpty(sitemeshPage.getProperty("page.ladingpage-title"))
                && isDarkFeatureEnabled(DarkFeatureKeys.LANDINGPAGE_NAVIGATION_DISABLED)) {
            return false;
        }

        // Landing page has title
        return ((StringUtils.isNotEmpty(sitemeshPage.getProperty("page.ladingpage-title")))
                // Space name is set
                || (StringUtils.isNotEmpty(sitemeshPage.getProperty("page.spacename")))
                // Page title is set
                || (StringUtils.isNotEmpty(title)))
                // And not content editor and not dashboard
                && !StringUtils.contains(sitemeshPage.getProperty("page.bodyClass"), "contenteditor")
                && (!StringUtils.contains(sitemeshPage.getProperty("page.bodyClass"), "dashboard")
                        || !isDarkFeatureEnabled(DarkFeatureKeys.DASHBOARD_NAVIGATION_DISABLED));
    }
}
