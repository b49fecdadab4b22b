/*
 * Runs the space-admin page that picks a design for a space and edits its colours. The view reads
 * the current design, colour keys and defaults. Token-protected commands save a new design, one
 * Confluence colour-scheme entry or one theme CSS style. Both colour commands follow the same
 * steps: check the key against an allowed list and the value against COLOUR_VALUE_PATTERN, save,
 * flush the cached theme components, then report through jsonResult, which getBean exposes.
 * Getters load data from the managers on first use and keep it for the life of the action
 * instance.
 */
package net.renveno.confluence.skin.core.designs;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.themes.BaseColourScheme;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.util.LayoutHelper;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.ThemeConfigurationMap;
import net.renveno.confluence.skin.core.themeconfig.ThemeConfigurationUnmerged;

import org.apache.commons.lang.StringUtils;

public class SpaceDesignAction extends AbstractSpaceAction implements SpaceAware, BreadcrumbAware, Beanable {

    /**
     * Allows only hash, ASCII letters, digits, parentheses, comma, period, percent and whitespace,
     * with no length limit. So "#ff00aa" and "rgb(10, 20, 30)" match, "red;" fails on the
     * semicolon, and the empty string matches.
     */
    private static final Pattern COLOUR_VALUE_PATTERN = Pattern.compile("[#a-zA-Z0-9(),.%\\s]*");

    private GuThemeHelper guThemeHelper;
    /**
     * Stays empty when a colour command rejects its input, because those paths still return
     * SUCCESS; "result" and "isDefaultColor" appear only after a save.
     */
    private final HashMap<String, Object> jsonResult = new HashMap<String, Object>();
    private DesignManager designManager;
    private ColourSchemeManager colourSchemeManager;
    private ThemeConfigurationMap defaultThemeConfiguration;
    private ThemeConfigurationMap currentThemeConfiguration;

    private ColourScheme colourScheme;
    private BaseColourScheme defaultBaseColourScheme;
    private String designKey;

    private String colourKey;
    private String colour;

    /**
     * Returns the "themelicenseexpired" result name instead of SUCCESS when guThemeHelper reports
     * the license as not valid.
     */
    public String execute() throws Exception {
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        return SUCCESS;
    }


    @RequireSecurityToken(true)
    public String doSetDesign() throws Exception {
        // Uses designKey exactly as bound from the request, not the fallback from getDesignKey,
        // and then returns the parent's execute result rather than this class's.
        this.designManager.setSpaceDesign(designKey, space.getKey());
        return super.execute();
    }

    @RequireSecurityToken(true)
    public String doUpdateConfluenceColor() {
        final BaseColourScheme spaceColourSchemeIsolated = colourSchemeManager.getSpaceColourSchemeIsolated(space.getKey());
        // An unknown key or a value with a disallowed character leaves the scheme unsaved and
        // jsonResult empty.
        if (BaseColourScheme.ORDERED_KEYS.contains(colourKey) && isValidColourValue(colour)) {
            spaceColourSchemeIsolated.set(colourKey, colour);
            colourSchemeManager.saveSpaceColourScheme(space, spaceColourSchemeIsolated);

            jsonResult.put("result", "ok");
            // setColour has already lower-cased colour, and the default is lower-cased too. So
            // "#FFFFFF" sent for a key whose default is "#ffffff" gives true. A null default gives
            // false unless colour is also null.
            jsonResult.put("isDefaultColor", StringUtils.equalsIgnoreCase(colour, getDefaultConfluenceColor(colourKey)));
            LayoutHelper.flushThemeComponents(getSpaceKey());
        }

        return SUCCESS;
    }

    @RequireSecurityToken(true)
    public String doUpdateThemeColor() {
        final List<String> colourDesignKeys = getColourDesignKeys();
        // The allowed keys come from the skin of the descriptor that
        // getSpaceOrGlobalDesignDescriptor returns; a null list rejects every key.
        if (colourDesignKeys == null || !colourDesignKeys.contains(colourKey) || !isValidColourValue(colour)) {
            return SUCCESS;
        }
        // Reads the unmerged configuration, sets the one CSS style and saves the whole object back
        // under the same space key.
        final ThemeConfigurationUnmerged themeConfigurationUnmerged = guThemeHelper.getThemeConfigurationManager().getThemeConfigurationUnmerged(space.getKey());
        themeConfigurationUnmerged.getThemeConfiguration().setCssStyle(colourKey, colour);
        guThemeHelper.getThemeConfigurationManager().saveThemeConfiguration(themeConfigurationUnmerged, space.getKey());

        jsonResult.put("result", "ok");
        jsonResult.put("isDefaultColor", StringUtils.equalsIgnoreCase(colour, getDefaultThemeColor(colourKey)));
        LayoutHelper.flushThemeComponents(getSpaceKey());
        return SUCCESS;
    }

    /**
     * A null value counts as valid and reaches the save calls unchanged.
     */
    static boolean isValidColourValue(String value) {
        return value == null || COLOUR_VALUE_PATTERN.matcher(value).matches();
    }

    @Override
    public void validate() {
        // validation is intentionally skipped
    }

    public String getDefaultThemeColor(String colourKey) {
        if (getDefaultThemeConfiguration() != null) {
            return StringUtils.lowerCase(getDefaultThemeConfiguration().getCssStyle(colourKey));
        } else {
            return null;
        }
    }

    public String getDefaultConfluenceColor(String colourKey) {
        if (getDefaultBaseColourScheme() != null) {
            return StringUtils.lowerCase(getDefaultBaseColourScheme().get(colourKey));
        } else {
            return null;
        }
    }

    public DesignModuleDescriptor getCurrentThemeDescriptor() {
        return designManager.getDesignDescriptor(space.getKey());
    }

    public void setDesignManager(DesignManager designManager) {
        this.designManager = designManager;
    }

    public void setColourSchemeManager(ColourSchemeManager colourSchemeManager) {
        this.colourSchemeManager = colourSchemeManager;
    }

    public ColourScheme getColourScheme() {
        if (this.colourScheme == null) {
            this.colourScheme = colourSchemeManager.getSpaceColourScheme(space.getKey());
        }

        return colourScheme;
    }

    public List<String> getColourKeys() {
        return ColourScheme.ORDERED_KEYS;
    }

    public List<String> getColourDesignKeys() {
        return designManager.getSpaceOrGlobalDesignDescriptor(space.getKey()).getSkin().getColorKeys();
    }

    /**
     * A null result is not cached, so each later call asks the design manager again.
     */
    public ThemeConfigurationMap getDefaultThemeConfiguration() {
        if (defaultThemeConfiguration == null) {
            defaultThemeConfiguration = designManager.getDefaultThemeConfiguration(getCurrentThemeDescriptor());
        }
        return defaultThemeConfiguration;
    }

    public BaseColourScheme getDefaultBaseColourScheme() {
        if (defaultBaseColourScheme == null) {
            defaultBaseColourScheme = designManager.getDefaultBaseColourScheme(getCurrentThemeDescriptor());
        }
        return defaultBaseColourScheme;
    }

    /**
     * A designKey bound from the request takes precedence. Otherwise this falls back to the
     * complete key of the space's current descriptor and caches it in the same field, or returns
     * null if there is no descriptor.
     */
    public String getDesignKey() {
        if (designKey == null) {
            DesignModuleDescriptor currentThemeDescriptor = getCurrentThemeDescriptor();
            if (currentThemeDescriptor != null) {
                designKey = currentThemeDescriptor.getCompleteKey();
            }
        }
        return designKey;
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
        // Lower-cased when bound, so saved values and the default comparisons use one case; null
        // stays null.
        this.colour = StringUtils.lowerCase(colour);
    }

    public Object getBean() {
        return jsonResult;
    }

    public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public ThemeConfigurationMap getCurrentThemeConfiguration() {
        if (currentThemeConfiguration == null) {
            currentThemeConfiguration = guThemeHelper.getThemeConfigurationManager().getThemeConfiguration(space.getKey());
        }
        return currentThemeConfiguration;
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    /**
     * Requires the current user to hold SETSPACEPERMISSIONS in this space.
     */
    public boolean isPermitted() {
        if (this.spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", this.space, this.getRemoteUser()))
            return true;
        return false;
    }

    public Breadcrumb getBreadcrumb() {
        return new SpaceAdminActionBreadcrumb(this, this.space);
    }

}
