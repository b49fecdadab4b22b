// Stand-in for the wiki server's API.
package com.atlassian.confluence.schedule;

/** Identifies a scheduled job by its id (the older key type). */
public final class ScheduledJobKey {

    private final String jobId;

    public ScheduledJobKey(String jobId) {
        this.jobId = jobId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScheduledJobKey && ((ScheduledJobKey) o).jobId.equals(jobId);
    }

    @Override
    public int hashCode() {
        return jobId.hashCode();
    }
}
