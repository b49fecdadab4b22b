/*
 * Backs the global design admin screen. execute picks the page from the license and read-only
 * state, while each do-method requires a security token and changes the global design, a platform
 * colour, a design colour or the active global theme. Colour changes answer through getBean with a
 * JSON map holding "result" and "isDefaultColor", which stays empty when the input is rejected.
 * The current design is the global assignment, or DEFAULT_DESIGN_KEY when none is stored. Default
 * colours, the theme configuration and the colour scheme are loaded lazily and cached in fields
 * for the life of the action, and all dependencies are set through setters.
 */
package net.renveno.confluence.skin.core.designs;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.themes.BaseColourScheme;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.util.LayoutHelper;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.HashMap;
import java.util.List;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.ThemeConfiguration;
import net.renveno.confluence.skin.core.ThemeConfigurationMap;
import net.renveno.confluence.skin.core.themeconfig.ThemeConfigurationUnmerged;

import org.apache.commons.lang.StringUtils;

public class GlobalDesignAction extends ReadonlyAwareAction implements Beanable {

	/**
	 * JSON response handed out by getBean; filled only when a colour update is accepted.
	 */
	private final HashMap<String, Object> jsonResult = new HashMap<String, Object>();

	private ColourSchemeManager colourSchemeManager;

	/**
	 * This field and the two scheme fields below are filled on first use and then reused for the
	 * rest of the request.
	 */
	private ThemeConfigurationMap defaultThemeConfiguration;

	private ColourScheme colourScheme;

	private BaseColourScheme defaultBaseColourScheme;

	/**
	 * Request parameter; when absent, getDesignKey fills it with the current design's complete
	 * key.
	 */
	private String designKey;

	private String colourKey;

	private String colour;

	/**
	 * Raw global theme configuration, loaded by getCurrentThemeConfiguration and saved back by
	 * doUpdateThemeColor.
	 */
	private ThemeConfigurationUnmerged themeConfigurationUnmerged;

	private DesignManager designManager;

	private GuThemeHelper guThemeHelper;

	private ThemeManager themeManager;

	@Override
	public String execute() throws Exception {

		// The license is checked before read-only mode, so an expired license gets its own result
		// even when read-only mode is on.
		if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
			return "themelicenseexpired";
		}
		else if (isReadOnlyModeEnabled()) {
			return "readonly";	
		}

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doSetDesign() throws Exception {

		// The design is saved first, and the result then comes from execute, so the license and
		// read-only checks pick the page shown.
		designManager.setGlobalDesign(designKey);
		return super.execute();
	}

	@RequireSecurityToken(true)
	public String doUpdateConfluenceColor() {

		// The whole global scheme is read, one key is changed, and the scheme is written back.
		BaseColourScheme globalColourScheme = this.colourSchemeManager.getGlobalColourSchemeIsolated();

		// Unknown colour keys and values that are no colour are ignored and no result is put, so the
		// JSON body stays empty.
		if (ColourScheme.ORDERED_KEYS.contains(colourKey) && SpaceDesignAction.isValidColourValue(colour)) {
			globalColourScheme.set(colourKey, colour);

			this.colourSchemeManager.saveGlobalColourScheme(globalColourScheme);

			this.jsonResult.put("result", "ok");

			// Compared case-insensitively with the default for this key; with no default scheme
			// the default is null and the flag is false.
			this.jsonResult.put("isDefaultColor", StringUtils.equalsIgnoreCase(colour, getDefaultConfluenceColor(colourKey)));

			// Flushes the cached theme components so the new colour shows.
			LayoutHelper.flushThemeComponents(null);
		}

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doUpdateThemeColor() {

		// As on the space screen, the key must be one the design declares and the value a colour.
		final List<String> colourDesignKeys = getColourDesignKeys();
		// A null key list means the design declares no colours, so every design colour edit is
		// ignored.
		if (colourDesignKeys == null || !colourDesignKeys.contains(colourKey) || !SpaceDesignAction.isValidColourValue(colour)) {
			return SUCCESS;
		}
		// This call also loads themeConfigurationUnmerged, which the next statement saves, so it
		// has to come first.
		getCurrentThemeConfiguration().setCssStyle(colourKey, colour);		

		this.guThemeHelper.getThemeConfigurationManager().saveThemeConfiguration(this.themeConfigurationUnmerged, ThemeConfiguration.GLOBAL_CONFIG_KEY);

		this.jsonResult.put("result", "ok");
		
		this.jsonResult.put("isDefaultColor", StringUtils.equalsIgnoreCase(colour, getDefaultThemeColor(colourKey)));

		LayoutHelper.flushThemeComponents(null);

		return SUCCESS;
	}

	@RequireSecurityToken(true)
	public String doActivateEnterpriseTheme() {

		// Same theme key that isThemeGlobalActivated compares against.
		this.themeManager.setGlobalTheme("net.renveno.confluence.skin.core:RenvenoCore400");

		return SUCCESS;
	}

	public Boolean isThemeGlobalActivated() {
		return ("net.renveno.confluence.skin.core:RenvenoCore400".equals(this.themeManager.getGlobalThemeKey()));
	}

	@Override
	public void validate() {
		
		// Both checks run even for a blank key, so a blank key can add both errors.
		if (StringUtils.isBlank(designKey)) {
			addActionError(getText("net.renveno.confluence.skin.core.designs.error.designkey.missing"));
		} 
		
		DesignModuleDescriptor designDescriptorByDesignKey = designManager.getDesignDescriptorByDesignKey(designKey);
		if (designDescriptorByDesignKey == null) {
			addActionError(getText("net.renveno.confluence.skin.core.designs.error.designkey.invalid"));
		}
		
	}
	
	public String getDefaultThemeColor(String colourKey) {
		
		if (getDefaultThemeConfiguration() != null) {
			return StringUtils.lowerCase(getDefaultThemeConfiguration().getCssStyle(colourKey));			
		}
		
		return null;
	}
	
	public String getDefaultConfluenceColor(String colourKey) {
		
		if (getDefaultBaseColourScheme() != null) {
			return StringUtils.lowerCase(getDefaultBaseColourScheme().get(colourKey));			
		}
		
		return null;
	}

	private DesignModuleDescriptor getCurrentThemeDescriptor() {

		// The reserved global space key yields the global assignment; DEFAULT_DESIGN_KEY is the
		// fallback when none is stored.
		DesignModuleDescriptor designDescriptor = this.designManager.getDesignDescriptor(DesignManager.GLOBAL_DESIGN_ASSIGNMENT);
		if (designDescriptor == null) {
			designDescriptor = this.designManager.getDesignDescriptorByDesignKey(DesignManager.DEFAULT_DESIGN_KEY);
		}

		return designDescriptor;
	}

	public void setDesignManager(DesignManager designManager) {
		this.designManager = designManager;
	}

	public void setColourSchemeManager(ColourSchemeManager colourSchemeManager) {
		this.colourSchemeManager = colourSchemeManager;
	}

	public ColourScheme getColourScheme() {
		// Read from the manager once, then cached.
		if (this.colourScheme == null) {
			this.colourScheme = this.colourSchemeManager.getGlobalColourScheme();
		}
		return colourScheme;
	}

	public List<String> getColourKeys() {
		return ColourScheme.ORDERED_KEYS;
	}

	/**
	 * Returns a list of all colour keys that are used by the current design.
	 */
	public List<String> getColourDesignKeys() {
		return this.getCurrentThemeDescriptor().getSkin().getColorKeys();
	}

	public ThemeConfigurationMap getDefaultThemeConfiguration() {
		if (this.defaultThemeConfiguration == null) {
			this.defaultThemeConfiguration = this.designManager.getDefaultThemeConfiguration(getCurrentThemeDescriptor());
		}		
		return defaultThemeConfiguration;
	}

	private BaseColourScheme getDefaultBaseColourScheme() {
		if (this.defaultBaseColourScheme == null) {
			this.defaultBaseColourScheme = this.designManager.getDefaultBaseColourScheme(getCurrentThemeDescriptor());
		}		
		return defaultBaseColourScheme;
	}

	public String getDesignKey() {
		// Once a request parameter has set the key, it is returned as is and the current design is
		// not consulted.
		if (this.designKey == null) {
			DesignModuleDescriptor currentThemeDescriptor = getCurrentThemeDescriptor();
			if (currentThemeDescriptor != null) {
				this.designKey = currentThemeDescriptor.getCompleteKey();
			}
		}
		return this.designKey;
	}

	@ParameterSafe
	public void setDesignKey(String designKey) {
		this.designKey = designKey;
	}

	public DesignManager getDesignManager() {
		return designManager;
	}

	public String getColourKey() {
		return colourKey;
	}

	@ParameterSafe
	public void setColourKey(String colourKey) {
		this.colourKey = colourKey;
	}

	public String getColour() {
		return colour;
	}

	@ParameterSafe
	public void setColour(String colour) {
		// Lower-cased on input so stored values and default comparisons share one case;
		// StringUtils keeps null as null.
		this.colour = StringUtils.lowerCase(colour);
	}

	public Object getBean() {
		return this.jsonResult;
	}

	public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
		this.guThemeHelper = guThemeHelper;
	}

	public ThemeConfigurationMap getCurrentThemeConfiguration() {

		if (this.themeConfigurationUnmerged == null) {

			this.themeConfigurationUnmerged = this.guThemeHelper.getThemeConfigurationManager().getThemeConfigurationUnmerged(ThemeConfiguration.GLOBAL_CONFIG_KEY);
			// An empty saved style map is seeded from the design defaults, so the first edit saves
			// all default styles plus the changed one, not a lone style.
			if (this.themeConfigurationUnmerged.getThemeConfiguration().getCssStyles().isEmpty()) {
				this.themeConfigurationUnmerged.getThemeConfiguration().setCssStyles(this.getDefaultThemeConfiguration().getCssStyles());
			}
		}

		return this.themeConfigurationUnmerged.getThemeConfiguration();
	}

	public void setThemeManager(ThemeManager themeManager) {
		this.themeManager = themeManager;
	}

}
