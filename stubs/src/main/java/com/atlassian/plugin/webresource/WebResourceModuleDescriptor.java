// Stand-in for the wiki server's API.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

import java.util.LinkedHashSet;
import java.util.Set;

import org.dom4j.Element;

/** A bundle of download resources (scripts, styles), loaded by its key or by one of its {@code <context>}s. */
public class WebResourceModuleDescriptor extends AbstractModuleDescriptor<Void> {

    private final Set<String> contexts = new LinkedHashSet<String>();

    public WebResourceModuleDescriptor(HostContainer hostContainer) {
        super(new ModuleFactory(hostContainer));
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        for (Object context : element.elements("context")) {
            contexts.add(((Element) context).getTextTrim());
        }
    }

    public Set<String> getContexts() {
        return contexts;
    }

    @Override
    public Void getModule() {
        return null;
    }
}
