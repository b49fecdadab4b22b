/*
 * Contract that page rendering code queries for layout decisions: the option flags, the skin key,
 * the list of configurable color keys and advanced settings, and the navigation bar rule.
 * SkinFactory picks the implementation.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.opensymphony.module.sitemesh.HTMLPage;

import java.util.List;

/**
 * Skin Interface to define possible options for the skin.
 */
public interface Skin {

    public String getKey();

    public Boolean hasLeftSearch();

    public Boolean hasBreadCrumbsInHeader();

    public Boolean hasBreadCrumbsInPageHeader();

    public Boolean hasConfluenceLook();

    public String getTitledPanelBoxClassname();

    public Boolean hasMinMaxButton();

    public Boolean showSpaceLogoInSidebar();

    public Boolean hasMenuPartOfSecondaryHeaderInDropdown();

    public Boolean showBottomSectionAttachmentMacro();

    public Boolean showBottomSectionLabelMacro();

    public Boolean showBottomSectionCommentsMacro();

    /**
     * Names of the color settings that this skin exposes; each implementation may supply its own
     * list.
     */
    public List<String> getColorKeys();

    public List<String> getAdvancedSettings();

    /**
     * True only for keys that the skin marks as taking an opacity value.
     */
    public Boolean isOpacityColor(String colorKey);

    /** Decides whether the navigation bar should be displayed */
    public Boolean showNavigationBar(HTMLPage sitemeshPage, String title);
}
