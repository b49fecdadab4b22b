// Stand-in for the wiki server's API.
package com.atlassian.confluence.user;

import com.atlassian.confluence.event.events.user.UserRemoveEvent;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.event.user.UserRenamedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Users, groups and memberships of the site. */
public class UserAccessor {
    public static final String GROUP_CONFLUENCE_USERS = "confluence-users";
    public static final String GROUP_CONFLUENCE_ADMINS = "confluence-administrators";
    public static final String DEFAULT_PROFILE_PICTURE = "/images/icons/profilepics/default.svg";

    private final EventPublisher eventPublisher;
    private final SettingsManager settingsManager;
    private final Map<String, ConfluenceUser> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<Group, Set<ConfluenceUser>> members = new HashMap<>();
    private final Set<User> deactivated = new HashSet<>();
    private final Map<User, ConfluenceUserPreferences> preferences = new HashMap<>();

    public UserAccessor(EventPublisher eventPublisher, SettingsManager settingsManager) {
        this.eventPublisher = eventPublisher;
        this.settingsManager = settingsManager;
        createGroup(GROUP_CONFLUENCE_USERS);
        createGroup(GROUP_CONFLUENCE_ADMINS);
    }

    /** Creates a user and makes them a member of confluence-users. */
    public ConfluenceUser createUser(String name, String fullName) {
        if (users.containsKey(name)) {
            throw new IllegalArgumentException("User exists: " + name);
        }
        ConfluenceUser user = new ConfluenceUser(name, fullName == null ? name : fullName);
        users.put(name, user);
        addMembership(GROUP_CONFLUENCE_USERS, name);
        return user;
    }

    public ConfluenceUser getUser(String name) {
        return name == null ? null : users.get(name);
    }

    public ConfluenceUser getUserByName(String name) {
        return getUser(name);
    }

    public List<ConfluenceUser> getUsers() {
        return new ArrayList<>(users.values());
    }

    public Group createGroup(String name) {
        return groups.computeIfAbsent(name, n -> {
            Group group = new Group(n);
            members.put(group, new LinkedHashSet<>());
            return group;
        });
    }

    public Group getGroup(String name) {
        return name == null ? null : groups.get(name);
    }

    public List<Group> getGroups() {
        return new ArrayList<>(groups.values());
    }

    /** Adds the user to the group, creating the group when it doesn't exist. */
    public void addMembership(String groupName, String userName) {
        ConfluenceUser user = users.get(userName);
        if (user == null) {
            throw new IllegalArgumentException("No such user: " + userName);
        }
        members.get(createGroup(groupName)).add(user);
    }

    public boolean hasMembership(String groupName, User user) {
        Group group = groups.get(groupName);
        return group != null && members.get(group).contains(user);
    }

    /** A new, modifiable list of the names of the group's members. */
    public List<String> getMemberNamesAsList(Group group) {
        List<String> names = new ArrayList<>();
        for (ConfluenceUser user : members.get(groups.get(group.getName()))) {
            names.add(user.getName());
        }
        return names;
    }

    public boolean isDeactivated(User user) {
        return deactivated.contains(user);
    }

    public void removeUser(User user) {
        if (users.remove(user.getName()) != null) {
            for (Set<ConfluenceUser> groupMembers : members.values()) {
                groupMembers.remove(user);
            }
            deactivated.remove(user);
            preferences.remove(user);
            eventPublisher.publish(new UserRemoveEvent(this));
        }
    }

    public void renameUser(User user, String newName) {
        if (users.containsKey(newName)) {
            throw new IllegalArgumentException("User exists: " + newName);
        }
        String oldName = user.getName();
        ConfluenceUser confluenceUser = users.remove(oldName);
        user.setName(newName);
        users.put(newName, confluenceUser);
        eventPublisher.publish(new UserRenamedEvent());
    }

    /** Null for an anonymous user. */
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        if (user == null) {
            return null;
        }
        return preferences.computeIfAbsent(user, u -> new ConfluenceUserPreferences(settingsManager));
    }

    /**
     * This stub ignores the user and always gives the default picture, flagged as default; the
     * wiki server gives the picture a user has uploaded, when they have one.
     */
    public ProfilePictureInfo getUserProfilePicture(User user) {
        return new ProfilePictureInfo(DEFAULT_PROFILE_PICTURE, true);
    }
}
