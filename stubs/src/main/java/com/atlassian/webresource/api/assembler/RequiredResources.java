// Stand-in for the wiki server's API.
package com.atlassian.webresource.api.assembler;

import java.util.LinkedHashSet;
import java.util.Set;

/** The web resources and web-resource contexts required for the page being built, in order. */
public class RequiredResources {

    private final Set<String> webResources = new LinkedHashSet<String>();
    private final Set<String> contexts = new LinkedHashSet<String>();

    public RequiredResources requireWebResource(String moduleCompleteKey) {
        webResources.add(moduleCompleteKey);
        return this;
    }

    public RequiredResources requireContext(String context) {
        contexts.add(context);
        return this;
    }

    public Set<String> getWebResources() {
        return webResources;
    }

    public Set<String> getContexts() {
        return contexts;
    }
}
