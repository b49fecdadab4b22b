// Stand-in for the wiki server's API.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/** An upgrade step of a plug-in; the host runs the tasks in ascending build number. */
public interface PluginUpgradeTask {

    int getBuildNumber();

    String getShortDescription();

    /** Returns the errors of the upgrade, or an empty collection / null when it succeeded. */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
