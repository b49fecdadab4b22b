/*
 * Confluence macro that renders a dashboard's content in place. It chooses the dashboard from the
 * dashboardId parameter, or the active dashboard when that parameter is blank. It then renders
 * either the dashboard's wiki markup through SubRenderer or the body of a linked page through
 * XhtmlContent. A missing dashboard, a missing page or any error gives empty output instead of
 * failing the surrounding page.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.renveno.confluence.skin.core.GuThemeHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DashboardMacro extends BaseMacro {

    private Logger logger = Logger.getLogger(getClass());
    private final GuThemeHelper guThemeHelper;
    private final SubRenderer subRenderer;
    private final XhtmlContent xhtmlContent;
    private final PageManager pageManager;

    @Autowired
    public DashboardMacro(GuThemeHelper guThemeHelper,
                          @ComponentImport SubRenderer subRenderer,
                          @ComponentImport XhtmlContent xhtmlContent,
                          @ComponentImport PageManager pageManager) {
        this.guThemeHelper = guThemeHelper;
        this.subRenderer = subRenderer;
        this.xhtmlContent = xhtmlContent;
        this.pageManager = pageManager;
    }

    /**
     * Block-level macro that takes no body, so the body render mode does not matter.
     */
    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
        final String dashboardId = (String) macroParams.get("dashboardId");

        Dashboard dashboard = null;

        // The active dashboard is consulted only when no dashboardId is given. If there is no
        // active dashboard, the lookup below still runs with the blank id.
        if (StringUtils.isBlank(dashboardId)) {
            dashboard = this.guThemeHelper.getDashboardManager().getActiveDashboard();
        }

        if (dashboard == null) {
            dashboard = guThemeHelper.getDashboardManager().getDashboard(dashboardId);
        }
            try {
                // An unknown or unresolved dashboard renders as nothing.
                if (dashboard == null) {
                    return "";
                } else if (dashboard.getUsePage() == false) {
                    // Render the dashboard's wiki markup
                    return this.subRenderer.render(dashboard.getContent(), renderContext, RenderMode.ALL);
                } else {
                    // Render Confluence Page
                    Page page = null;
                    // A missing page id, or a page lookup that throws, leaves page null, which is
                    // logged as a warning and renders as nothing.
                    if (dashboard.getPageId() != null) {
                        try {
                            page = pageManager.getPage(dashboard.getPageId());
                        } catch (Exception e) {
                            // page stays null, a warning is logged below
                        }
                    }

                    if (page == null) {
                        logger.warn("Dashboards: Use Page is defined, but the page could not be found ");
                        return "";
                    }

                    // The conversion context is built around the included page, not the page that
                    // hosts the macro.
                    DefaultConversionContext includePageContext = new DefaultConversionContext(new PageContext(page));
                    try {
                        return xhtmlContent.convertStorageToView(page.getBodyAsString(), includePageContext);
                    } catch (XMLStreamException e) {
                        // These MacroExceptions are caught by the outer catch below, so callers
                        // get a logged error and an empty string rather than the exception.
                        throw new MacroException("XMLStreamException");
                    } catch (XhtmlException e) {
                        throw new MacroException("XhtmlException");
                    }
                }
            } catch (Exception e) {
                logger.error("Error rendering content ", e);
                return "";
            }
    }

}
