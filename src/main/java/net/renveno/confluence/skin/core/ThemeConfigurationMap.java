/*
 * Serializable bag of theme settings, holding CSS style values and boolean switches, each looked
 * up by a string key. Readers fall back to an empty string or false when a key is missing, so
 * templates can use the results directly. The fields and accessors marked deprecated are only
 * stored and returned, and nothing else in this class reads them.
 */
package net.renveno.confluence.skin.core;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.lowerCase;

import java.io.Serializable;
import java.util.HashMap;

import net.renveno.confluence.skin.core.util.ColourUtils;

public class ThemeConfigurationMap implements Serializable {

    @Deprecated
    private String boxElementDefaultStyle;
	@Deprecated
	private String BOX_ELEMENT_DEFAULT_STYLE = "bt_set_1";

    private HashMap<String, String> cssStyle = new HashMap<>();
    private HashMap<String, Boolean> trueFalseConfig = new HashMap<>();

    @Deprecated
    private String configKey = null;
    @Deprecated
    private Boolean preview = false;
    @Deprecated
    private String freeText = "";

	@Deprecated
    public void setBoxElementDefaultStyle(String boxElementDefaultStyle) {
        this.boxElementDefaultStyle = boxElementDefaultStyle;
    }

    public HashMap<String, String> getCssStyles() {
        return cssStyle;
    }

    public void setCssStyles(HashMap<String, String> colors) {
        this.cssStyle = colors;
    }

    /**
     * A blank value clears the key instead of storing it, so `getCssStyle` then returns "" rather
     * than whitespace.
     */
    public void setCssStyle(String key, String color) {
        if (!isBlank(color)) {
            this.cssStyle.put(key, color);
        } else {
            this.cssStyle.remove(key);
        }
    }

    /**
     * Values are lowercased on read, not on write, so the stored map keeps the original case.
     */
    public String getCssStyle(String key) {
        if (cssStyle.containsKey(key)) {
            return lowerCase(cssStyle.get(key));
        }
        return "";
    }

    /**
     * Hands non-blank colours to `ColourUtils.lighten` with a fixed factor of 6.8; a blank input
     * yields "" without calling it.
     */
    public String lighten(String color){
        if (isNotBlank(color)){
            return ColourUtils.lighten(color, 6.8);
        }
        return "";
    }

    /**
     * Builds a CSS declaration or nothing, e.g. with key `k` stored as `#FFF`,
     * `getCssStyle("background", "k")` returns `background: #fff; ` and a missing key returns "".
     */
    public String getCssStyle(String cssProperty, String key) {
        if (isNotBlank(getCssStyle(key))) {
            return cssProperty+": "+ getCssStyle(key) + "; ";
        }
        return "";
    }


    public HashMap<String, Boolean> getTrueFalseConfig() {
        return trueFalseConfig;
    }

    public void setTrueFalseConfig(HashMap<String, Boolean> trueFalseConfig) {
        this.trueFalseConfig = trueFalseConfig;
    }

    /**
     * A missing key yields false, but a key stored with a null value yields null.
     */
    public Boolean isTrue(String key) {
        if (trueFalseConfig.containsKey(key)) {
            return trueFalseConfig.get(key);
        }
        return false;
    }

    public void setTrueFalse(String key, Boolean bool) {
        trueFalseConfig.put(key, bool);
    }

    @Deprecated
    public String getConfigKey() {
        return configKey;
    }

    @Deprecated
    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    @Deprecated
    public Boolean isPreview() {
        return preview;
    }

    @Deprecated
    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    @Deprecated
    public String getFreeText() {
        return freeText;
    }

    @Deprecated
    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

	public String getBlockClasses() {
		// The design value is compared after lowercasing, but the toolbar value is appended as
		// stored, e.g. design `Normal` with toolbar `dark` gives `block-element normal
		// block-element-dark`; any other design, or a blank toolbar value, gives `block-element
		// flat`.
		if ("normal".equals(this.getCssStyle("style_block_design")) && isNotBlank(this.cssStyle.get("style_toolbar_blockelement"))) {
			return "block-element normal block-element-" + this.cssStyle.get("style_toolbar_blockelement");
		} else {
			return "block-element flat";
		}
	}
}
