// Stand-in for the wiki server's API.
package com.atlassian.confluence.schedule;

/** A scheduled job known to the server and whether it runs. */
public class ScheduledJobStatus {

    private final ScheduledJobKey key;
    private boolean enabled;

    public ScheduledJobStatus(ScheduledJobKey key, boolean enabled) {
        this.key = key;
        this.enabled = enabled;
    }

    public ScheduledJobKey getKey() {
        return key;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
