/*
 * Space-level counterpart of the global sections action. Every service call passes the key of the
 * current space, so stored content and checks are scoped to that space. Resetting reverts a
 * section to the global level instead of the default. The action requires a space and view
 * permission, and isPermitted also demands SETSPACEPERMISSIONS on that space. The breadcrumb
 * places the pages under space administration. Unlike the global action, no read-only mode check
 * is made.
 */
package net.renveno.confluence.skin.core.macros.sections;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.confluence.util.breadcrumbs.SpaceAdminActionBreadcrumb;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import net.renveno.confluence.skin.core.GuThemeHelper;

public class ConfigureSpaceSectionsAction extends AbstractSpaceAction implements SpaceAware, BreadcrumbAware {

    /**
     * Variables
     */
    public String sectionIdentifier;
    public String wysiwygContent;

    private SectionService sectionService;
    private GuThemeHelper guThemeHelper;
    private FormatConverter formatConverter;

    /**
     * Setters
     */
    @ParameterSafe
    public void setSectionIdentifier(String sectionIdentifier) {
        this.sectionIdentifier = sectionIdentifier;
    }

    @ParameterSafe
    public void setWysiwygContent(String wysiwygContent) {
        this.wysiwygContent = wysiwygContent;
    }

    /**
     * Actions
     */
    public String configureSections() {
        // Only the license is checked here; an invalid license returns "themelicenseexpired"
        // before SUCCESS.
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        return SUCCESS;
    }

    public String configureSection() {
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        return SUCCESS;
    }

    @RequireSecurityToken(true)
    public String doSaveSection() {
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        try {
            String storageContent = formatConverter.convertToStorageFormat(wysiwygContent, new PageContext());
            // The third argument, the space key, stores the content for this space only; any
            // exception becomes the localized "bv.section.save.error" and ERROR.
            sectionService.setSectionContent(sectionIdentifier, storageContent, getSpace().getKey());

            return SUCCESS;
        } catch (Exception e) {
            addActionError(getText("bv.section.save.error"));
            return ERROR;
        }
    }

    @RequireSecurityToken(true)
    public String doResetSection() {
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }

        // Reverts the space's section to the global level, whereas the global action resets to the
        // default. Exceptions propagate because there is no try block.
        sectionService.resetSectionToGlobal(sectionIdentifier, getSpace().getKey());

        return SUCCESS;
    }

    @HtmlSafe
    public String getSectionContent(String sectionIdentifier) {
        try {
            String sectionContent = sectionService.getSectionContent(sectionIdentifier, getSpace().getKey());
            // Reads the space-scoped content and converts it to editor format; any failure returns
            // null to the view.
            return formatConverter.convertToEditorFormat(sectionContent, new PageContext());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSectionCustomized(String sectionIdentifier) {
        // Asks about customization for this space only, via the two-argument overload.
        return sectionService.isSectionCustomized(sectionIdentifier, getSpace().getKey());
    }

    /**
     * Overridden stuff
     */
    @Override
    public boolean isSpaceRequired() {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        // Holding SETSPACEPERMISSIONS on the current space is the sole permission test, and it
        // applies to every method of this action.
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", this.space, this.getRemoteUser());
    }

    public Breadcrumb getBreadcrumb() {
        // Uses the space admin breadcrumb for the current space, so these pages appear under space
        // administration.
        return new SpaceAdminActionBreadcrumb(this, this.space);
    }

    /**
     * Other stuff
     */
    public void setSectionService(SectionService sectionService) {
        this.sectionService = sectionService;
    }

    public void setGuThemeHelper(GuThemeHelper guThemeHelper) {
        this.guThemeHelper = guThemeHelper;
    }

    public void setFormatConverter(FormatConverter formatConverter) {
        this.formatConverter = formatConverter;
    }
}
