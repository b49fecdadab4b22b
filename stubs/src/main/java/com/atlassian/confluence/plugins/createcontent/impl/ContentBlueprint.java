// Stand-in for the wiki server's API.
package com.atlassian.confluence.plugins.createcontent.impl;

/** A blueprint (page template module) that pages are created from. */
public class ContentBlueprint {
    private final String moduleCompleteKey;

    public ContentBlueprint(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    /** "plugin-key:module-key". */
    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }
}
