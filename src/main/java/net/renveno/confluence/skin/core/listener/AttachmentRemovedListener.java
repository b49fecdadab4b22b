/*
 * Deletes any header configuration tied to an attachment when that attachment is removed, handing
 * the event's attachment to HeaderConfigurationService. The constructor registers the listener
 * with the EventPublisher so its annotated handler receives events, and destroy unregisters it
 * when Spring disposes the bean.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import net.renveno.confluence.skin.core.header.service.HeaderConfigurationService;

import org.springframework.beans.factory.DisposableBean;

public class AttachmentRemovedListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final HeaderConfigurationService headerConfigurationService;

    public AttachmentRemovedListener(EventPublisher eventPublisher, HeaderConfigurationService headerConfigurationService) {
        this.eventPublisher = eventPublisher;
        this.headerConfigurationService = headerConfigurationService;
        // Registration is the constructor's last step, so both fields are set before any event can
        // arrive.
        eventPublisher.register(this);
    }

    @EventListener
    public void onPageTrashed(AttachmentRemoveEvent event) {
        headerConfigurationService.deleteConfigurationByAttachment(event.getAttachment());
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
