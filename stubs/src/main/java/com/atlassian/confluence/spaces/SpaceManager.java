// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub is a class that keeps spaces only in memory, unlike the server, where SpaceManager is
 * an interface backed by the database.
 */
public class SpaceManager {
    private final EventPublisher eventPublisher;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final Map<String, Space> spaces = new LinkedHashMap<>();

    public SpaceManager(EventPublisher eventPublisher, PageManager pageManager, PermissionManager permissionManager) {
        this.eventPublisher = eventPublisher;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    public Space getSpace(String key) {
        return key == null ? null : spaces.get(key);
    }

    /** A new list of all spaces, in the order they were created. */
    public List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }

    public List<Space> getSpacesEditableByUser(User user) {
        List<Space> editable = new ArrayList<>();
        for (Space space : spaces.values()) {
            if (permissionManager.hasPermission(user, Permission.EDIT, space)) {
                editable.add(space);
            }
        }
        return editable;
    }

    /** Creates the space with its home page ("NAME Home"); a key starting with "~" makes a personal space. */
    public Space createSpace(String key, String name, ConfluenceUser creator) {
        if (spaces.containsKey(key)) {
            throw new IllegalArgumentException("Space exists: " + key);
        }
        Space space = new Space(key, name, creator);
        spaces.put(key, space);
        Page home = pageManager.savePage(space, name + " Home", null, "");
        home.setCreator(creator);
        space.setHomePage(home);
        return space;
    }

    /** Removes the space and all its content. */
    public void removeSpace(Space space) {
        if (spaces.remove(space.getKey()) != null) {
            pageManager.removeAllPages(space);
            eventPublisher.publish(new SpaceRemoveEvent(this, space));
        }
    }
}
