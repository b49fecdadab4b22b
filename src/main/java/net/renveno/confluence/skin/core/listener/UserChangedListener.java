/*
 * Clears the cache held by SpaceAdminManager whenever a user is removed, renamed, deactivated or
 * reactivated. Each handler ignores the contents of its event and drops the whole cache. The
 * rename event comes from the Crowd event package, while the other three are Confluence user
 * events. Registration with the EventPublisher happens in the constructor and ends in destroy.
 */
package net.renveno.confluence.skin.core.listener;

import com.atlassian.confluence.event.events.user.UserDeactivateEvent;
import com.atlassian.confluence.event.events.user.UserReactivateEvent;
import com.atlassian.confluence.event.events.user.UserRemoveEvent;
import com.atlassian.crowd.event.user.UserRenamedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.renveno.confluence.skin.core.macros.spaceadmin.SpaceAdminManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserChangedListener implements DisposableBean {


    private SpaceAdminManager spaceAdminManager;
    private final EventPublisher eventPublisher;

    @Autowired
    public UserChangedListener(@ComponentImport EventPublisher eventPublisher, SpaceAdminManager spaceAdminManager) {
        this.eventPublisher = eventPublisher;
        this.spaceAdminManager = spaceAdminManager;
        eventPublisher.register(this);
    }

    @EventListener
    public void onUserRemoveEvent(UserRemoveEvent userRemoveEvent) {
        spaceAdminManager.removeCache();
    }

    @EventListener
    public void onUserRenamedEvent(UserRenamedEvent userRenamedEvent) {
        spaceAdminManager.removeCache();
    }

    @EventListener
    public void onUserDeactivateEvent(UserDeactivateEvent userDeactivateEvent) { spaceAdminManager.removeCache(); }

    @EventListener
    public void onUserReactivateEvent(UserReactivateEvent userReactivateEvent) { spaceAdminManager.removeCache(); }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

}
