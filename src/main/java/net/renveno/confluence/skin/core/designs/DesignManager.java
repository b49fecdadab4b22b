package net.renveno.confluence.skin.core.designs;

import com.atlassian.confluence.themes.BaseColourScheme;

import java.util.List;

import net.renveno.confluence.skin.core.ThemeConfigurationMap;

public interface DesignManager {

	/**
	 * Reserved space key that holds the global assignment. It must never equal a real space key.
	 */
	public static final String GLOBAL_DESIGN_ASSIGNMENT = "__GLOBAL__";
	/**
	 * Complete module key of the design that GlobalDesignAction falls back to when no global
	 * design is assigned.
	 */
	public static final String DEFAULT_DESIGN_KEY = "net.renveno.confluence.skin.core:bernina";
	/**
	 * Null design key. Passing it to an assignment call deletes the existing assignment instead of
	 * storing one.
	 */
	public static final String GLOBAL_DESIGN_KEY = null;

	/**
	 * Returns a list of all designs registered in this confluence
	 */
	public List<DesignModuleDescriptor> getDesigns();

	/**
	 * Sets the global design to designName
	 * @param designName
	 */
	public void setGlobalDesign(String designName);

	/**
	 * Sets a design {@code designName} to a space {@code spaceKey}.
	 * @param spaceKey
	 * @param designName
	 */
	public void setSpaceDesign(String spaceKey, String designName);

	/**
	 * Returns whether or not the global renveno theme is activated
	 */
	public boolean themeIsGlobalActivated();

	/**
	 * Returns whether the design declares a download resource for its icon.
	 */
	public boolean hasIcon(DesignModuleDescriptor design);

	/**
	 * Returns whether or not the theme provides a preview picture
	 */
	public boolean hasPreview(DesignModuleDescriptor design);


	/**
	 * Returns the global design
	 */
	public DesignModuleDescriptor getGlobalDesignDescriptor();

	/**
	 * Returns the design assigned to the given <param>space</param>. If no design was assigned, the
	 * global design is returned
	 * @param space
	 */
	public DesignModuleDescriptor getSpaceOrGlobalDesignDescriptor(String space);

	/**
	 * Returns the design assigned to the given <param>space</param>. If no design was assigned,
	 * null is returned
	 * @param space
	 */
	public DesignModuleDescriptor getDesignDescriptor(String space);

	/**
	 * Returns the design descriptor based on the descriptor key
	 * @param desginKey
	 */
	public DesignModuleDescriptor getDesignDescriptorByDesignKey(String desginKey);

	/**
	 * Requires the web-resources of the design used in the given space in the current context.
	 */
	public void requireDesignResources(String spaceKey);

	/**
	 * Returns the design's default Confluence colour scheme, which is used to tell whether a saved
	 * colour still equals the default.
	 */
	public BaseColourScheme getDefaultBaseColourScheme(DesignModuleDescriptor design);

	/**
	 * Returns the default theme configuration of the given {@code design}
	 */
	public ThemeConfigurationMap getDefaultThemeConfiguration(DesignModuleDescriptor design);

}
