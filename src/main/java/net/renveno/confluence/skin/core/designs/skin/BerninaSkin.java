/*
 * Skin for the "bernina" key, which the factory builds. It turns off most of the base options,
 * such as the bottom-section macros and the sidebar space logo. It cuts the advanced settings down
 * to three entries. Several options follow inverted or Bernina-only dark features, and the base
 * navigation bar rule gets one extra check that hides the bar on profile pages.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.opensymphony.module.sitemesh.HTMLPage;

import java.util.List;

import net.renveno.confluence.skin.core.darkfeature.DarkFeatureKeys;

import org.apache.commons.lang.StringUtils;

public class BerninaSkin extends AbstractSkin {

    public BerninaSkin(DarkFeaturesManager darkFeaturesManager) {
        super("bernina", darkFeaturesManager);
    }

    @Override
    public Boolean hasLeftSearch() {
        // dark feature based default
        return !isDarkFeatureEnabled(DarkFeatureKeys.HEADER_SEARCH_RIGHT);
    }

    @Override
    public Boolean hasBreadCrumbsInHeader() {
        return false;
    }

    @Override
    public Boolean hasBreadCrumbsInPageHeader() {
        return false;
    }

    @Override
    public Boolean hasConfluenceLook() {
        return true;
    }

    /**
     * Uses the skin key, so the class name is "skin-bernina" rather than the base "flat".
     */
    @Override
    public String getTitledPanelBoxClassname() {
        return getKey();
    }

    /**
     * The buttons appear only when the Bernina-only dark feature is enabled; the base skin shows
     * them always.
     */
    @Override
    public Boolean hasMinMaxButton() {
        return isDarkFeatureEnabled(DarkFeatureKeys.BERNINA_SHOW_MINMAX_BUTTONS);
    }

    @Override
    public Boolean showSpaceLogoInSidebar() {
        return false;
    }

    /**
     * On by default, and turned off only by HEADER_DROPDOWN_DISABLED. The base skin is off unless
     * HEADER_DROPDOWN_ENABLED is set.
     */
    @Override
    public Boolean hasMenuPartOfSecondaryHeaderInDropdown() {
        // dark feature based default -- inverted
        return !isDarkFeatureEnabled(DarkFeatureKeys.HEADER_DROPDOWN_DISABLED);
    }

    @Override
    public Boolean showBottomSectionCommentsMacro() {
        return false;
    }

    @Override
    public Boolean showBottomSectionLabelMacro() {
        return false;
    }

    @Override
    public Boolean showBottomSectionAttachmentMacro() {
        return false;
    }

    @Override
    protected void defineColorKeys(List<String> colorKeys) {
        colorKeys.add("color_footer");
        colorKeys.add("color_footer_links");
        colorKeys.add("color_footer_links_head");
        colorKeys.add("color_aui_header");
        colorKeys.add("color_topbar_trigger_color");
        colorKeys.add("color_topbar_trigger_color_hover");
        colorKeys.add("color_links");
        colorKeys.add("color_links_special");
        colorKeys.add("color_mainmenu_item_hover_color");
        colorKeys.add("color_mainmenu_item_header_image_color");
        colorKeys.add("color_mainmenu_item_header_image_hover_color");
        colorKeys.add("color_header_border_footer");
        colorKeys.add("color_header_font_flat");
        colorKeys.add("color_theme_background");
        colorKeys.add("color_active_tab");
    }

    /**
     * Does not call super, so the full SkinAdvancedSettings.ALL list is replaced by just these
     * three settings.
     */
    @Override
    protected void defineAdvancedSettings(List<String> advancedSettings) {
        advancedSettings.add("true_false_header_show_global_logo");
        advancedSettings.add("true_false_language_selector");
        advancedSettings.add("true_false_people_directory_link_for_anonym");
    }

    @Override
    public Boolean showNavigationBar(HTMLPage sitemeshPage, String title) {

        // Get basic values
        Boolean showNavigationBar = super.showNavigationBar(sitemeshPage, title);

        // The extra check runs only when the base rule already shows the bar, so every case the
        // base hides stays hidden. A null page keeps the base result of true.
        if (showNavigationBar && sitemeshPage != null) {
            // Hide bernina navigation bar for profile page
            showNavigationBar = showNavigationBar
                    && !StringUtils.equalsIgnoreCase(sitemeshPage.getProperty("page.bv.contentype"), "profile");
        }

        return showNavigationBar;
    }
}
