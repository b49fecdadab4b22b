/*
 * Holds the string keys of the skin's on/off settings and gathers them in one list, so code that
 * handles every such setting can loop over ALL instead of naming each key.
 */
package net.renveno.confluence.skin.core.designs.skin.config;

import java.util.Arrays;
import java.util.List;

public class SkinAdvancedSettings {
    public static final String USE_GLOBAL_LOGO = "true_false_header_show_global_logo";
    public static final String SHOW_PEOPLE_FOR_ANONYM = "true_false_people_directory_link_for_anonym";
    public static final String SHOW_LANGUAGESWITCH = "true_false_language_selector";
    public static final String SHOW_MINIMIZE_BUTTON = "true_false_minimize_button";
    public static final String MINIMIZED_PAGE_METADATA = "true_false_minimize_page_metadata";
    public static final String MINIMIZED_COMMENTS = "true_false_page_comment_minimized";
    public static final String MINIMIZED_LABLES = "true_false_page_labels_minimized";
    public static final String MINIMIZED_ATTACHMENTS = "true_false_page_attachments_minimized";

    /**
     * A new key must be added here as well as declared above, or loops over ALL skip it.
     * Arrays.asList gives a fixed-size list, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> ALL = Arrays.asList(
            USE_GLOBAL_LOGO,
            SHOW_PEOPLE_FOR_ANONYM,
            SHOW_LANGUAGESWITCH,
            SHOW_MINIMIZE_BUTTON,
            MINIMIZED_PAGE_METADATA,
            MINIMIZED_COMMENTS,
            MINIMIZED_LABLES,
            MINIMIZED_ATTACHMENTS
    );
}
