// Stand-in for the wiki server's API.
package com.atlassian.webresource.api.assembler;

import java.util.LinkedHashMap;
import java.util.Map;

/** Assembles the resources and metadata entries of one page. */
public class WebResourceAssembler {

    private final RequiredResources resources = new RequiredResources();
    private final Map<String, String> metadata = new LinkedHashMap<String, String>();

    public RequiredResources resources() {
        return resources;
    }

    /** Page metadata, rendered as meta tags that scripts read. */
    public Map<String, String> getMetadata() {
        return metadata;
    }
}
