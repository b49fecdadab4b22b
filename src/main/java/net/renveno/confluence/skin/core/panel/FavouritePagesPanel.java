/*
 * Web panel that renders a favourite-pages box macro as view HTML, capped at MAX_RESULTS entries.
 * getHtml first requires the plugin's web resource context so the box's scripts and styles reach
 * the page. It then converts the macro's storage markup through XhtmlContent with a new empty
 * PageContext.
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
public class FavouritePagesPanel extends AbstractWebPanel {
    /**
     * Sent as the macro's maxResults parameter, so changing it changes how many favourites the box
     * may list.
     */
    private static final int MAX_RESULTS = 100;
    private final XhtmlContent xhtmlContent;
    private final PageBuilderService pageBuilderService;
    private final Logger logger = Logger.getLogger(this.getClass());


    @Autowired
    FavouritePagesPanel(@ComponentImport XhtmlContent xhtmlContent, @ComponentImport PageBuilderService pageBuilderService, @ComponentImport PluginAccessor pluginAccessor) {
        super(pluginAccessor);
        this.xhtmlContent = xhtmlContent;
        this.pageBuilderService = pageBuilderService;

    }

    @Override
    public String getHtml(Map<String, Object> context) {

        // Requested on every call, before conversion, so the box's client-side resources are
        // included whenever the panel is shown.
        pageBuilderService.assembler().resources().requireContext("net.renveno.confluence.skin.core:quick-access-fav-pages-web-resource");

        StringBuilder appMacro = new StringBuilder();
        appMacro.append("<ac:structured-macro ac:name=\"bv-favpages-box\">");
        appMacro.append("<ac:parameter ac:name=\"maxResults\">" + MAX_RESULTS + "</ac:parameter>");
        appMacro.append("</ac:structured-macro>");

        DefaultConversionContext conversionContext = new DefaultConversionContext(new PageContext());
        try {
            return xhtmlContent.convertStorageToView(appMacro.toString(), conversionContext);
        } catch (Exception e) {
            logger.error("Error rendering web panel.", e);
        }
        return "";
    }
}
