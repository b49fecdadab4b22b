// Stand-in for the wiki server's API.
package com.atlassian.confluence.labels;

import com.atlassian.user.User;

/** A label: a name in a namespace ("global", "team", or "my" for a user's personal label). */
public class Label {
    private final String name;
    private final String namespace;
    private final User owner;

    public Label(String name, String namespace, User owner) {
        this.name = name;
        this.namespace = namespace;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /** The user owning a personal label; null for the others. */
    public User getOwner() {
        return owner;
    }

    public String getDisplayTitle() {
        return "global".equals(namespace) ? name : namespace + ":" + name;
    }

    @Override
    public String toString() {
        return getDisplayTitle();
    }
}
