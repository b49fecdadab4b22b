// Stand-in for the wiki server's API.
package com.atlassian.confluence.compat.api.service.accessmode;

/** Whether the site is in read-only (maintenance) mode. */
public class AccessModeCompatService {
    private volatile boolean readOnly;

    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }
}
