// Stand-in for the wiki server's API.
package com.atlassian.plugin;

/** The plugin-info of a plug-in descriptor. */
public class PluginInformation {

    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
