/*
 * Reacts to pages created from one of two dashboard blueprints. Every such page gets a landing
 * page view, and pages from the global dashboard blueprint also get a Dashboard record saved
 * through DashboardManager. Both managers are reached through GuThemeHelper. The instance
 * registers itself with the EventPublisher on construction and unregisters in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;

import net.renveno.confluence.skin.core.GuThemeHelper;
import net.renveno.confluence.skin.core.macros.dashboards.Dashboard;
import net.renveno.confluence.skin.core.macros.dashboards.DashboardManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateBlueprintListener implements DisposableBean {

    private final static String BLUEPRINT_GLOBAL = "net.renveno.confluence.skin.core:blueprint-dashboard-global";
    private final static String BLUEPRINT_SPACE = "net.renveno.confluence.skin.core:blueprint-dashboard-space";
    /**
     * Membership list used to filter blueprint events; pages created from any other blueprint are
     * ignored.
     */
    private final static List<String> BLUEPRINTS_ALL = Arrays.asList(
            BLUEPRINT_GLOBAL,
            BLUEPRINT_SPACE
    );

    private final GuThemeHelper guThemeHelper;
    private final EventPublisher eventPublisher;

    @Autowired
    public CreateBlueprintListener(@ComponentImport EventPublisher eventPublisher, GuThemeHelper guThemeHelper) {
        this.eventPublisher = eventPublisher;
        this.guThemeHelper = guThemeHelper;
        eventPublisher.register(this);
    }

    @EventListener
    public void onBlueprintCreateEvent(BlueprintPageCreateEvent event) {
        // A null event or a null blueprint ends handling without effect, as does a null page
        // further down.
        if(event != null && event.getBlueprint() != null) {
            if(BLUEPRINTS_ALL.contains(event.getBlueprint().getModuleCompleteKey())) {
                Page page = event.getPage();
                if (page != null) {
                    // The landing page view is keyed by the event's content id, while the
                    // dashboard below uses the page's own id. For the space blueprint this is the
                    // only effect.
                    guThemeHelper.getLandingPageManager().addLandingPageView(event.getContent().getId());
                    if (BLUEPRINT_GLOBAL.equals(event.getBlueprint().getModuleCompleteKey())) {
                        DashboardManager dashboardManager = guThemeHelper.getDashboardManager();
                        // The dashboard takes the page id as its string key and the page's title,
                        // has its use-page and remember-me flags switched on, and is then
                        // persisted by updateDashboard.
                        Dashboard dashboard = new Dashboard(page.getIdAsString());
                        dashboard.setPageId(page.getId());
                        dashboard.setRememberMeCoockie(Boolean.TRUE);
                        dashboard.setUsePage(Boolean.TRUE);
                        dashboard.setTitle(page.getTitle());
                        dashboardManager.updateDashboard(dashboard);
                    }
                }
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

}
