// Stand-in for the wiki server's API.
package com.atlassian.scheduler.status;

/** How a job run ended. */
public enum RunOutcome {
    SUCCESS, FAILED
}
