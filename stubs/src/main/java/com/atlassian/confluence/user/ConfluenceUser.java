// Stand-in for the wiki server's API.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public class ConfluenceUser extends User {
    public ConfluenceUser(String name, String fullName) {
        super(name, fullName);
    }
}
