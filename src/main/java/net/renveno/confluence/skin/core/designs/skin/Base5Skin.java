/*
 * Skin for the "base5" key, which the factory builds. It keeps the base advanced settings, opacity
 * keys and navigation bar rule, and changes the search side, the breadcrumb placement and the
 * color key list.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;

import java.util.List;

import net.renveno.confluence.skin.core.darkfeature.DarkFeatureKeys;

public class Base5Skin extends AbstractSkin {

    public Base5Skin(DarkFeaturesManager darkFeaturesManager) {
        super("base5", darkFeaturesManager);
    }

    /**
     * Inverted default: search sits on the left unless HEADER_SEARCH_RIGHT is enabled, whereas the
     * base skin needs HEADER_SEARCH_LEFT.
     */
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
        return true;
    }

    /**
     * Replaces the base list rather than adding to it. It adds color_theme_background and moves
     * color_aui_header after the topbar trigger keys.
     */
    @Override
    protected void defineColorKeys(List<String> colorKeys) {
        colorKeys.add("color_footer");
        colorKeys.add("color_footer_links");
        colorKeys.add("color_footer_links_head");
        colorKeys.add("color_topbar_trigger_color");
        colorKeys.add("color_topbar_trigger_color_hover");
        colorKeys.add("color_aui_header");
        colorKeys.add("color_main_column_header");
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
}
