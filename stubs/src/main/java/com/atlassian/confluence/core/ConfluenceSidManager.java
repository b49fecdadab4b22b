// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import com.atlassian.config.ConfigurationException;

import java.security.SecureRandom;

/** The server id, made once when it is first asked for. */
public class ConfluenceSidManager {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private String sid;

    public synchronized String getSid() throws ConfigurationException {
        if (sid == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                if (i > 0 && i % 4 == 0) {
                    id.append('-');
                }
                id.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            sid = id.toString();
        }
        return sid;
    }
}
