/*
 * Web panel that renders two Confluence macros as view HTML by converting their storage-format
 * XML. The first is a user search over the email, full name and username fields; the second is a
 * contacts macro. Each call builds the markup anew, so the panel keeps no state beyond the
 * injected XhtmlContent.
 */
package net.renveno.confluence.skin.core.panel;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.model.AbstractWebPanel;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContactsPanel extends AbstractWebPanel {
    private final Logger logger = Logger.getLogger(this.getClass());
    private final XhtmlContent xhtmlContent;


    @Autowired
    public ContactsPanel(@ComponentImport XhtmlContent xhtmlContent, @ComponentImport PluginAccessor pluginAccessor) {
        super(pluginAccessor);
        this.xhtmlContent = xhtmlContent;

    }

    @Override
    public String getHtml(Map<String, Object> context) {
        StringBuilder appMacro = new StringBuilder();
        // The userGroups parameter is sent empty, and both macros are concatenated and rendered in
        // a single conversion.
        appMacro.append("<ac:structured-macro ac:name=\"custom-user-search\" ac:schema-version=\"1\">\n" +
                "<ac:parameter ac:name=\"userGroups\"/>\n" +
                "<ac:parameter ac:name=\"profileFieldSearch\">email,fullName,username</ac:parameter>\n" +
                "</ac:structured-macro>");
        appMacro.append("<ac:structured-macro ac:name=\"my-contacts-macro\" ac:schema-version=\"1\"/>");

        // A new, empty PageContext backs the conversion, so the macros render without a particular
        // page as context.
        DefaultConversionContext conversionContext = new DefaultConversionContext(new PageContext());
        try {
            return xhtmlContent.convertStorageToView(appMacro.toString(), conversionContext);
        } catch (Exception e) {
            logger.error("Error rendering web panel.", e);
        }
        return "";
    }


}
