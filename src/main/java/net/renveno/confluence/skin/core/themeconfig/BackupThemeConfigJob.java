/*
 * Writes the full theme configuration export to an XML file under the shared home whenever the
 * scheduler runs this job. runJob takes the file name and the JDOM document from the import/export
 * manager and streams the document through XMLOutputter. It then reports the outcome to the
 * scheduler: the written path on success, the exception on failure.
 */
package net.renveno.confluence.skin.core.themeconfig;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The daily backup (job backup-themeconfig-job): writes the export of the whole theme configuration
 * to the server's backups directory as themeconfig-&lt;sid&gt;-&lt;date&gt;.xml.
 */
@Component
public class BackupThemeConfigJob implements JobRunner {

    private final Logger logger = Logger.getLogger(getClass());
    private final ThemeImportExportManager themeImportExportManager;
    /**
     * Supplies the shared home; each backup file lands in its backups folder.
     */
    private final BootstrapManager bootstrapManager;

    @Autowired
    public BackupThemeConfigJob(ThemeImportExportManager themeImportExportManager,
                                @ComponentImport BootstrapManager bootstrapManager) {
        this.themeImportExportManager = themeImportExportManager;
        this.bootstrapManager = bootstrapManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // The name comes from the manager, so a later run that yields the same name overwrites the
        // earlier file.
        File backup = new File(new File(bootstrapManager.getSharedHome(), "backups"),
                themeImportExportManager.getDailyBackupFileName());
        // Creates the backups folder on first use; without it, opening the stream fails and the
        // run is reported as failed.
        backup.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(backup)) {
            new XMLOutputter().output(themeImportExportManager.exportConfigurations(), out);
        } catch (IOException e) {
            // try-with-resources sends errors from opening, writing and closing the stream to this
            // catch, so a failed close also fails the run.
            logger.error("Error while writing the daily backup " + backup, e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success(backup.getPath());
    }
}
