// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup;

/** How the server was installed; its build number. */
public class BootstrapManager {
    private String buildNumber = "8804";

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }
}
