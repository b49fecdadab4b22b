/*
 * Collects the dark-feature key strings that the skin checks. Through DarkFeatureThemeManager each
 * key can be switched on globally as written, or for one space with "-" and the space key
 * appended.
 */
package net.renveno.confluence.skin.core.darkfeature;

public class DarkFeatureKeys {

	/**
	 * The disable and enable keys for the header dropdown are separate flags, and nothing here
	 * prevents both from being on at once.
	 */
	public final static String HEADER_DROPDOWN_DISABLED = "bv.skin.core.menu.navigation.dropdown.disabled";

	public final static String HEADER_DROPDOWN_ENABLED = "bv.skin.core.menu.navigation.dropdown.enabled";

	/**
	 * The left and right search-position keys are likewise independent flags.
	 */
	public final static String HEADER_SEARCH_LEFT = "bv.skin.core.header.search.left";

	public final static String HEADER_SEARCH_RIGHT = "bv.skin.core.header.search.right";

	public final static String HEADER_MAXIMIZE_VIEW = "bv.skin.core.header.maximize.view";

	public final static String DASHBOARD_NAVIGATION_DISABLED = "bv.skin.core.dashboard.navigation.disabled";

	public final static String HEADER_IMAGE_UPLOAD_DISABLED = "bv.skin.core.headerimage.space.upload.disabled";

	/**
	 * The string says "quick.access.sidebar" while the constant is named for an apps sidebar, so
	 * search by the value when tracing where it is set.
	 */
	public final static String APPS_SIDEBAR_ENABLED = "bv.skin.core.quick.access.sidebar.enabled";
	
	public final static String SHORT_LANGUAGE_DROPDOWN  = "bv.skin.core.short.languages";
	
	// View/hide the page metadata - Last modified information below the title
	public final static String PAGE_METADATA_VISIBLE = "bv.skin.core.page-metadata.visible";

	// Display the Headerimage image with background color
	public final static String HEADER_IMAGE_IN_BACKGROUND = "bv.skin.core.headerimage.content.background";

	// Disable the left navigation for the landing page
	public final static String LANDINGPAGE_NAVIGATION_DISABLED = "bv.skin.core.landingpage.navigation.disabled";

    // Display minmax functionality
    public final static String BERNINA_SHOW_MINMAX_BUTTONS = "bv.skin.core.bernina.panelbox.minmax";
}
