/*
 * Admin action that imports a theme configuration from an uploaded file and stores the daily
 * backup date pattern, delegating both to the ThemeImportExportManager set through its setter
 * before any action method runs. The getters read current values back from that manager, not from
 * the submitted fields, so the page shows what is stored.
 */
package net.renveno.confluence.skin.core.themeconfig;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.xwork.FileUploadUtils;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Admin Action to Import/Export Theme Configuration
 */
public class ImportExportThemeConfigAction extends ReadonlyAwareAction {

    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Submitted value only; validate rejects it when blank, such as null, "" or "   ".
     */
    private String dailyBackupDatePattern;
    /**
     * Selected tab for the page, "export" unless a request sets another.
     */
    private String activeTab = "export";

    private ThemeImportExportManager themeImportExportManager;

    public void setThemeImportExportManager(ThemeImportExportManager themeImportExportManager) {
        this.themeImportExportManager = themeImportExportManager;
    }

    @Override
    public void validate() {
        super.validate();
        if (StringUtils.isBlank(dailyBackupDatePattern)) {
            addFieldError("dailyBackupDatePattern", getText("bv.export.error.pattern.empty"));
        }
    }

    @RequireSecurityToken(true)
    public String doImport() throws Exception {
        File importFile = null;
        try {
            // Any upload failure is logged and then handled like a missing file.
            final FileUploadUtils.UploadedFile uploadedFile = FileUploadUtils.getSingleUploadedFile();
            importFile = uploadedFile.getFile();
        } catch (Exception e) {
            logger.error("Exception during upload", e);
        }
        if (importFile == null) {
            addActionError(getText("bv.export.nofile"));
            return INPUT;
        }
        // An import failure is logged and shown as the "no file" error with the INPUT result, after
        // whatever messages and errors were added before the failure.
        try (FileInputStream fid = new FileInputStream(importFile)) {
            // The import options are built from the current request.
            final ImportExportConfig config = new ImportExportConfig(getCurrentRequest());
            ImportResult importResult = themeImportExportManager.importConfiguration(fid, config);
            // Messages and errors from the import are copied over in the order the result lists
            // them.
            for (int i = 0; i < importResult.getMessages().size(); i++) {
                addActionMessage(importResult.getMessages().get(i));
            }
            for (int i = 0; i < importResult.getErrors().size(); i++) {
                addActionError(importResult.getErrors().get(i));
            }
        } catch (Exception e) {
            logger.error("Exception during import", e);
            addActionError(getText("bv.export.nofile"));
            return INPUT;
        } finally {
            // Deletes the uploaded temporary file on both the success and the failure path.
            if (importFile != null) {
                importFile.delete();
            }
        }
        // SUCCESS is returned even when the import result carried errors; those errors are shown
        // as action errors.
        return SUCCESS;
    }

    @RequireSecurityToken(true)
    public String doEditConfig() {
        // Stores the submitted pattern as it stands, with no check here beyond the blank check in
        // validate.
        themeImportExportManager.setDailyBackupDatePattern(dailyBackupDatePattern);
        return SUCCESS;
    }

    public String getActiveTab() {
        return activeTab;
    }

    @ParameterSafe
    public void setActiveTab(String activeTab) {
        this.activeTab = activeTab;
    }

    public Iterator<ImportExportAware> getAllManagers() {
        return themeImportExportManager.getAllManagers().values().iterator();
    }

    @ParameterSafe
    public void setDailyBackupDatePattern(String dailyBackupDatePattern) {
        this.dailyBackupDatePattern = dailyBackupDatePattern;
    }

    /**
     * Reads the stored pattern from the manager, so a submitted value that failed validation is
     * not echoed back.
     */
    public String getDailyBackupDatePattern() {
        return themeImportExportManager.getDailyBackupDatePattern();
    }

    public String getDailyBackupFilePrefixPreview() {
        return themeImportExportManager.getDailyBackupFileName();
    }

    public Boolean getDailyBackupStatus() {
        return themeImportExportManager.isBackupEnabled();
    }
}
