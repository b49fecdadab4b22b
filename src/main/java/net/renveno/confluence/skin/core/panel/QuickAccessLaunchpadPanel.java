/*
 * Web panel that renders the apps macro, in compact layout with the myapps context, as view HTML.
 * Each call first requires the apps-macro web resource context. It then converts the storage
 * markup through XhtmlContent with a new empty PageContext.
 */
package net.renveno.confluence.skin.core.panel;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.model.AbstractWebPanel;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QuickAccessLaunchpadPanel extends AbstractWebPanel {
    private final XhtmlContent xhtmlContent;
    private final PageBuilderService pageBuilderService;
    private final Logger logger = Logger.getLogger(this.getClass());


    @Autowired
    QuickAccessLaunchpadPanel(@ComponentImport XhtmlContent xhtmlContent, @ComponentImport PageBuilderService pageBuilderService, @ComponentImport PluginAccessor pluginAccessor) {
        super(pluginAccessor);
        this.xhtmlContent = xhtmlContent;
        this.pageBuilderService = pageBuilderService;

    }

    @Override
    public String getHtml(Map<String, Object> context) {

        // Required on every call, before conversion, so the macro's client-side resources are in
        // the page whenever the panel renders.
        pageBuilderService.assembler().resources().requireContext("apps-macro");

        StringBuilder appMacro = new StringBuilder();
        // layout and appContext are macro parameters; compact and myapps select the variant
        // rendered by this panel.
        appMacro.append("<ac:structured-macro ac:name=\"apps\" ac:schema-version=\"1\">" +
                "<ac:parameter ac:name=\"layout\">compact</ac:parameter>" +
                "<ac:parameter ac:name=\"appContext\">myapps</ac:parameter>"
                + "</ac:structured-macro>");
        DefaultConversionContext conversionContext = new DefaultConversionContext(new PageContext());
        try {
            return xhtmlContent.convertStorageToView(appMacro.toString(), conversionContext);
        } catch (Exception e) {
            logger.error("Error rendering web panel.", e);
        }
        return "";
    }
}
