/*
 * Declares the string keys of the skin's colour settings and collects them in ALL, giving callers
 * one list to iterate when they handle colour keys as a group. Each key is a plain constant, so
 * code can also refer to a single colour directly.
 */
package net.renveno.confluence.skin.core.designs.skin.config;

import java.util.Arrays;
import java.util.List;

public class SkinColors {


    public static final String MENU_HOVER_COLOR = "color_mainmenu_item_hover_color";

    public static final String HEADER_TRIGGER_COLOR = "color_topbar_trigger_color";

    public static final String HEADER_TRIGGER_COLOR_HOVER = "color_topbar_trigger_color_hover";

    /**
     * This is the one key declared here that ALL leaves out, so code that iterates ALL does not
     * see it.
     */
    public static final String HEADER_AUI_COLOR = "color_aui_header";

    public static final String HEADER_IMAGE_MENU_LINKS_COLOR = "color_mainmenu_item_header_image_color";

    public static final String HEADER_IMAGE_MENU_LINKS_HOVER_COLOR = "color_mainmenu_item_header_image_hover_color";

    public static final String THEMEBAR_BACKGROUND = "color_main_column_header";

    public static final String LINKS = "color_links";

    public static final String LINKS_SPECIAL = "color_links_special";

    public static final String FOOTER = "color_footer";

    public static final String FOOTER_TOP_LINKS = "color_footer_links_head";

    public static final String FOOTER_LINKS = "color_footer_links";

    public static final String TITLED_PANELBOX_HIGHLIGHT = "color_header_border_footer";

    public static final String TITLED_PANELBOX_HEADER_FONT = "color_header_font_flat";

    public static final String THEME_BACKGROUND = "color_theme_background";

    public static final String TAB_ACTIVE_TAB = "color_active_tab";

    /**
     * The order differs from the declaration order, with TAB_ACTIVE_TAB before the panel box keys,
     * so anything built by iterating ALL follows this order. Arrays.asList returns a fixed-size
     * list, so callers cannot add or remove keys at runtime.
     */
    public static final List<String> ALL = Arrays.asList(
            MENU_HOVER_COLOR,
            HEADER_TRIGGER_COLOR,
            HEADER_TRIGGER_COLOR_HOVER,
            HEADER_IMAGE_MENU_LINKS_COLOR,
            HEADER_IMAGE_MENU_LINKS_HOVER_COLOR,
            THEMEBAR_BACKGROUND,
            LINKS,
            LINKS_SPECIAL,
            FOOTER,
            FOOTER_TOP_LINKS,
            FOOTER_LINKS,
            TAB_ACTIVE_TAB,
            TITLED_PANELBOX_HIGHLIGHT,
            TITLED_PANELBOX_HEADER_FONT,
            THEME_BACKGROUND
    );
}
