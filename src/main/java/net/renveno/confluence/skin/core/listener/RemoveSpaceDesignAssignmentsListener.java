/*
 * When a space is removed, deletes the design assignment stored under its space key through
 * DesignAssignmentService. The listener registers itself with the EventPublisher on construction
 * and unregisters in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import net.renveno.confluence.skin.core.designs.DesignAssignmentService;

import org.springframework.beans.factory.DisposableBean;

public class RemoveSpaceDesignAssignmentsListener implements DisposableBean {

    private final EventPublisher eventPublisher;
    private final DesignAssignmentService designAssignmentService;

    public RemoveSpaceDesignAssignmentsListener(EventPublisher eventPublisher, DesignAssignmentService designAssignmentService) {
        this.eventPublisher = eventPublisher;
        this.designAssignmentService = designAssignmentService;
        eventPublisher.register(this);
    }

    @EventListener
    public void onPageTrashed(SpaceRemoveEvent event) {
       // The key is read from the removed space. The space is dereferenced without a check, so the
       // event must carry one.
       String spaceKey = event.getSpace().getKey();
       designAssignmentService.deleteAssignment(spaceKey);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }
}
