// Stand-in for the wiki server's API.
package com.atlassian.user;

public class Group implements com.atlassian.crowd.embedded.api.Group {
    private final String name;

    public Group(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
