// Stand-in for the wiki server's API.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.HashMap;
import java.util.Map;

/** Profile details of users (phone, position, department, location, ...). */
public class UserDetailsManager {
    private final Map<User, Map<String, String>> properties = new HashMap<>();

    public String getStringProperty(User user, String key) {
        Map<String, String> values = properties.get(user);
        return values == null ? null : values.get(key);
    }
}
