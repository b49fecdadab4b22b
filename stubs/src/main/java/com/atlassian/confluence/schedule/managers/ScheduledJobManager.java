// Stand-in for the wiki server's API.
package com.atlassian.confluence.schedule.managers;

import com.atlassian.confluence.schedule.ScheduledJobKey;
import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.scheduler.config.JobId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the scheduled jobs that the server (or a plug-in's job module) registers. */
public class ScheduledJobManager {

    private final Map<ScheduledJobKey, ScheduledJobStatus> jobs = new ConcurrentHashMap<ScheduledJobKey, ScheduledJobStatus>();

    public void addScheduledJob(ScheduledJobStatus job) {
        jobs.put(job.getKey(), job);
    }

    public ScheduledJobStatus getScheduledJob(ScheduledJobKey key) {
        return jobs.get(key);
    }

    public ScheduledJobStatus getScheduledJob(JobId jobId) {
        return jobs.get(new ScheduledJobKey(jobId.toString()));
    }
}
