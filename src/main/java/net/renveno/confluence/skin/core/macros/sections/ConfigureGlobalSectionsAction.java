/*
 * Web action for editing global sections. The view methods check the theme license, and the list
 * view also checks read-only mode. Saving converts the editor content to storage format and stores
 * it under the section identifier. Resetting returns a section to its default. The request
 * parameters reach the do-methods through the @ParameterSafe setters, and the services arrive
 * through the plain setters.
 */
package net.renveno.confluence.skin.core.macros.sections;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import net.renveno.confluence.skin.core.GuThemeHelper;

public class ConfigureGlobalSectionsAction extends ReadonlyAwareAction {

    /**
     * Variables
     */
    public String sectionIdentifier;
    /**
     * Public fields filled from request parameters through the setters below, and read by
     * doSaveSection and doResetSection.
     */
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
        // The license is checked before read-only mode, so an expired license reports
        // "themelicenseexpired" even when the site is read-only.
        if (!guThemeHelper.getLicenseStatus().isValidLicense()) {
            return "themelicenseexpired";
        }
        if (isReadOnlyModeEnabled()) {
            return "readonly";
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
            // Conversion uses a fresh PageContext with no page. Any failure in conversion or
            // storage becomes a localized action error and the ERROR result, and the exception
            // itself is discarded.
            String storageContent = formatConverter.convertToStorageFormat(wysiwygContent, new PageContext());
            sectionService.setSectionContent(sectionIdentifier, storageContent);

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
        // Has no try block, so a failure in the service propagates out of the action instead of
        // adding an action error.
        sectionService.resetSectionToDefault(sectionIdentifier);

        return SUCCESS;
    }

    public Boolean isEnabledPlugin(String pluginKey) {
        // A null key short-circuits to false. Otherwise the plugin must be enabled according to
        // the inherited pluginAccessor.
        return pluginKey != null && pluginAccessor.getEnabledPlugin(pluginKey) != null;
    }

    @HtmlSafe
    public String getSectionContent(String sectionIdentifier) {
        try {
            String sectionContent = sectionService.getSectionContent(sectionIdentifier);
            // Turns stored content back into editor format for the form. Any failure yields null
            // rather than an error page.
            return formatConverter.convertToEditorFormat(sectionContent, new PageContext());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSectionCustomized(String sectionIdentifier) {
        return sectionService.isSectionCustomized(sectionIdentifier);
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
