// Stand-in for the wiki server's API.
package com.atlassian.scheduler;

/** The code a scheduled job runs each time it is due. */
public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
