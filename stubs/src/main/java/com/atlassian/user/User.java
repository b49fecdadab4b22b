// Stand-in for the wiki server's API.
package com.atlassian.user;

/** A person who can log in. */
public class User {
    private String name;
    private String fullName;

    public User(String name, String fullName) {
        this.name = name;
        this.fullName = fullName;
    }

    public String getName() {
        return name;
    }

    /** Used by the user accessor when a user is renamed. */
    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        return name;
    }
}
