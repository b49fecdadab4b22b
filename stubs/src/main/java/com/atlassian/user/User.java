// Stand-in for the wiki server's API.
package com.atlassian.user;

/** A person who can log in. */
public class User {
    private String name;
    private String fullName;
    private String email;

    public User(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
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

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name;
    }
}
