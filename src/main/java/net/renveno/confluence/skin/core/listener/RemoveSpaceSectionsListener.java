/*
 * On space removal, asks SectionService to remove every section stored under that space's key.
 * This listener is a scanned Spring component that takes its EventPublisher as a component import.
 * It still registers itself in the constructor and unregisters in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.renveno.confluence.skin.core.macros.sections.SectionService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoveSpaceSectionsListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final SectionService sectionService;

    @Autowired
    public RemoveSpaceSectionsListener(@ComponentImport EventPublisher eventPublisher, SectionService sectionService) {
        this.eventPublisher = eventPublisher;
        this.sectionService = sectionService;
        eventPublisher.register(this);
    }

    @EventListener
    public void onPageTrashed(SpaceRemoveEvent event) {
       // The space is dereferenced without a null check, so handling relies on the event carrying
       // one.
       String spaceKey = event.getSpace().getKey();
       sectionService.removeSectionsForSpace(spaceKey);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
