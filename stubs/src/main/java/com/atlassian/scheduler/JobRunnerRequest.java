// Stand-in for the wiki server's API.
package com.atlassian.scheduler;

/** What the scheduler hands to a job run. */
public interface JobRunnerRequest {
}
