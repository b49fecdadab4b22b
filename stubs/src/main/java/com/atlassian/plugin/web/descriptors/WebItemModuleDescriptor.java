// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.web.model.WebLink;

import org.dom4j.Element;

/** A link in a web section: {@code <web-item key="" section="" weight=""><label key=""/><link linkId="">/url</link></web-item>}. */
public class WebItemModuleDescriptor extends AbstractWebFragmentModuleDescriptor<Void> {

    private String section;
    private WebLink link;

    public WebItemModuleDescriptor(HostContainer hostContainer) {
        super(hostContainer);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        section = element.attributeValue("section");
        Element linkElement = element.element("link");
        // Only the link text and linkId are read; icon, tooltip and styleClass, which the plugin
        // framework supports, are dropped.
        link = linkElement == null ? null : new WebLink(linkElement.getTextTrim(), linkElement.attributeValue("linkId"));
    }

    public String getSection() {
        return section;
    }

    public WebLink getLink() {
        return link;
    }

    @Override
    public Void getModule() {
        return null;
    }
}
