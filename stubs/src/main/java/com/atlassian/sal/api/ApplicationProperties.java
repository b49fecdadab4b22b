// Stand-in for the wiki server's API.
package com.atlassian.sal.api;

import com.atlassian.confluence.util.GeneralUtil;

/** The SAL view of the running wiki server. */
public class ApplicationProperties {

    public String getBuildNumber() {
        return GeneralUtil.getBuildNumber();
    }
}
