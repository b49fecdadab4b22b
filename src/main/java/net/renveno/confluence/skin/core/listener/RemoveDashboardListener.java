/*
 * Cleans up theme data when a page is trashed or removed. Both event types route to one handler,
 * which drops the page's landing page view and its dashboard through the managers held by
 * GuThemeHelper. Registration happens in the constructor and ends in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.renveno.confluence.skin.core.GuThemeHelper;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveDashboardListener implements DisposableBean {

    private GuThemeHelper guThemeHelper;
    private final EventPublisher eventPublisher;

    @Autowired
    public RemoveDashboardListener(@ComponentImport EventPublisher eventPublisher, GuThemeHelper guThemeHelper) {
        this.eventPublisher = eventPublisher;
        this.guThemeHelper = guThemeHelper;
        eventPublisher.register(this);
    }

    @EventListener
    public void onPageTrashed(PageTrashedEvent event) {
        handlePageDeletion(event);
    }

    @EventListener
    public void onPageRemoved(PageRemoveEvent event) {
        handlePageDeletion(event);
    }

    /**
     * Accepts the shared PageEvent supertype so both handlers use one path, and a null page skips
     * all cleanup. The landing page view is removed by page id, while the dashboard is removed by
     * passing the Page object itself.
     */
    private void handlePageDeletion(PageEvent event) {
        Page page = event.getPage();
        if(page != null) {
            this.guThemeHelper.getLandingPageManager().removeLandingPageView(page.getId());
            this.guThemeHelper.getDashboardManager().removeDashboard(page);
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

}
