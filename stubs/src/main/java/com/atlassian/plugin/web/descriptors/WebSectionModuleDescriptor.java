// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;

import org.dom4j.Element;

/** A group of web items: {@code <web-section key="" location="" weight=""><label key=""/></web-section>}. */
public class WebSectionModuleDescriptor extends AbstractWebFragmentModuleDescriptor<Void> {

    private String location;

    public WebSectionModuleDescriptor(HostContainer hostContainer) {
        super(hostContainer);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        location = element.attributeValue("location");
    }

    public String getLocation() {
        return location;
    }

    @Override
    public Void getModule() {
        return null;
    }
}
