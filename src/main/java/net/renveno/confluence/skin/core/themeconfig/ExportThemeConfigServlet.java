/*
 * Serves the theme configuration export as a downloadable XML file. doGet checks that the current
 * user administers the wiki, then sets the headers and streams the manager's JDOM document into
 * the response.
 */
package net.renveno.confluence.skin.core.themeconfig;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.output.XMLOutputter;

/**
 * The export tab's download: the export of the whole theme configuration as
 * themeconfig-&lt;sid&gt;.xml, for administrators.
 */
public class ExportThemeConfigServlet extends HttpServlet {

    private final ThemeImportExportManager themeImportExportManager;
    private final PermissionManager permissionManager;

    public ExportThemeConfigServlet(ThemeImportExportManager themeImportExportManager,
                                    PermissionManager permissionManager) {
        this.themeImportExportManager = themeImportExportManager;
        this.permissionManager = permissionManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The check comes before anything is written, so a refused request gets only the 403 and
        // no export data.
        if (!permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // This must come before getWriter, because the container takes the writer's encoding from
        // this charset. That keeps the bytes in step with the declared encoding.
        response.setContentType("text/xml;charset=" + ThemeImportExportManager.DEFAULT_ENCODING);
        response.setHeader("Content-Disposition",
                "attachment; filename=\"" + themeImportExportManager.getExportFilePrefix() + ".xml\"");
        new XMLOutputter().output(themeImportExportManager.exportConfigurations(), response.getWriter());
    }
}
