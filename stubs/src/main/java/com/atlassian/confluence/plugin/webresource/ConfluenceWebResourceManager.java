// Stand-in for the wiki server's API.
package com.atlassian.confluence.plugin.webresource;

import com.atlassian.webresource.api.assembler.PageBuilderService;

/** Requires web resources and metadata for the page being built (hands on to PageBuilderService). */
public class ConfluenceWebResourceManager {

    private final PageBuilderService pageBuilderService;

    public ConfluenceWebResourceManager(PageBuilderService pageBuilderService) {
        this.pageBuilderService = pageBuilderService;
    }

    public void requireResource(String moduleCompleteKey) {
        pageBuilderService.assembler().resources().requireWebResource(moduleCompleteKey);
    }

    public void putMetadata(String key, String value) {
        pageBuilderService.assembler().getMetadata().put(key, value);
    }
}
