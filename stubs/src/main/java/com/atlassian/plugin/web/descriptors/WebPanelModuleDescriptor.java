// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.model.WebPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * A web panel: {@code <web-panel key="" location="" weight="" class="">}, or without a class a
 * {@code <resource name="view" type="static">} holding its markup, with an optional
 * {@code <context-provider class=""/>} whose entries are added to the context the panel renders with.
 */
public class WebPanelModuleDescriptor extends AbstractWebFragmentModuleDescriptor<WebPanel> {

    private String location;
    private String contextProviderClassName;
    private String staticView;
    private WebPanel module;

    public WebPanelModuleDescriptor(HostContainer hostContainer) {
        super(hostContainer);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        location = element.attributeValue("location");
        Element provider = element.element("context-provider");
        contextProviderClassName = provider == null ? null : provider.attributeValue("class");
        // Only a static view is read here; a velocity view, which the plugin framework renders as
        // a template, gives no markup in this stub.
        Element view = (Element) element.selectSingleNode("resource[@name='view' and @type='static']");
        staticView = view == null ? null : view.getText();
    }

    public String getLocation() {
        return location;
    }

    /** The panel, created on first use, rendering with the context provider's entries added. */
    @Override
    public synchronized WebPanel getModule() {
        if (module == null) {
            final WebPanel panel = moduleClassName != null ? moduleFactory.createModule(moduleClassName, this) : new WebPanel() {
                public String getHtml(Map<String, Object> context) {
                    return staticView;
                }

                public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
                    writer.write(staticView);
                }
            };
            final ContextProvider provider = contextProviderClassName == null ? null : createContextProvider();
            module = new WebPanel() {
                public String getHtml(Map<String, Object> context) {
                    return panel.getHtml(withProvider(context));
                }

                public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
                    panel.writeHtml(writer, withProvider(context));
                }

                private Map<String, Object> withProvider(Map<String, Object> context) {
                    if (provider == null) {
                        return context;
                    }
                    Map<String, Object> merged = new HashMap<String, Object>(context);
                    merged.putAll(provider.getContextMap(merged));
                    return merged;
                }
            };
        }
        return module;
    }

    private ContextProvider createContextProvider() {
        try {
            Class<ContextProvider> type = getPlugin().loadClass(contextProviderClassName, getClass());
            ContextProvider provider = hostContainer.create(type);
            // This stub always passes an empty map, so `<param>` children of `<context-provider>`
            // never reach the provider; the plugin framework passes them to init.
            provider.init(new HashMap<String, String>());
            return provider;
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("No context provider " + contextProviderClassName + " in " + getCompleteKey(), e);
        }
    }
}
