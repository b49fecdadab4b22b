/*
 * Drops a page's alias through AliasService whenever the page is trashed or removed. Both handlers
 * forward to one private method, so a page that produces both events reaches the alias service
 * once for each. The instance registers itself with the EventPublisher in the constructor and
 * unregisters in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.renveno.confluence.skin.core.alias.AliasService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemovePageAliasListener implements DisposableBean {

    private AliasService aliasService;
    private final EventPublisher eventPublisher;

    @Autowired
    public RemovePageAliasListener(@ComponentImport EventPublisher eventPublisher, AliasService aliasService) {
        this.eventPublisher = eventPublisher;
        this.aliasService = aliasService;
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
     * Takes the shared PageEvent supertype. When the event carries no page, nothing is removed.
     */
    private void handlePageDeletion(PageEvent event) {
        Page page = event.getPage();
        if(page != null) {
            this.aliasService.removeAlias(page);
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
