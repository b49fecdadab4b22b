package net.renveno.confluence.skin.core.themeconfig;

import com.atlassian.confluence.themes.BaseColourScheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The wiki's own settings in a theme export: global custom html, colour schemes and stylesheets,
 * each keyed by space key or "__GLOBAL__".
 */
public class ConfluenceSettingsExport implements Serializable {

    private String afterBodyStart;
    private String beforeBodyEnd;
    private String beforeHeadEnd;
    private Map<String, BaseColourScheme> colourschemes = new HashMap<String, BaseColourScheme>();
    private Map<String, String> stylesheets = new HashMap<String, String>();

    public String getAfterBodyStart() {
        return afterBodyStart;
    }

    public void setAfterBodyStart(String afterBodyStart) {
        this.afterBodyStart = afterBodyStart;
    }

    public String getBeforeBodyEnd() {
        return beforeBodyEnd;
    }

    public void setBeforeBodyEnd(String beforeBodyEnd) {
        this.beforeBodyEnd = beforeBodyEnd;
    }

    public String getBeforeHeadEnd() {
        return beforeHeadEnd;
    }

    public void setBeforeHeadEnd(String beforeHeadEnd) {
        this.beforeHeadEnd = beforeHeadEnd;
    }

    /**
     * Never null, also when read from XML without the element.
     */
    public Map<String, BaseColourScheme> getColourschemes() {
        if (colourschemes == null) {
            colourschemes = new HashMap<String, BaseColourScheme>();
        }
        return colourschemes;
    }

    public void setColourschemes(Map<String, BaseColourScheme> colourschemes) {
        this.colourschemes = colourschemes;
    }

    /**
     * Never null, also when read from XML without the element.
     */
    public Map<String, String> getStylesheets() {
        if (stylesheets == null) {
            stylesheets = new HashMap<String, String>();
        }
        return stylesheets;
    }

    public void setStylesheets(Map<String, String> stylesheets) {
        this.stylesheets = stylesheets;
    }
}
