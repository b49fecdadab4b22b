// Stand-in for the wiki server's API.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.descriptors.AbstractWebFragmentModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Finds the web sections, items and panels of the enabled plug-in modules (the server adds them to
 * their plug-ins) whose conditions hold in a context, ordered by weight.
 */
public class WebInterfaceManager {

    private final PluginAccessor pluginAccessor;

    public WebInterfaceManager(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public List<WebSectionModuleDescriptor> getDisplayableSections(String location, Map<String, Object> context) {
        return displayable(WebSectionModuleDescriptor.class, location, WebSectionModuleDescriptor::getLocation, context);
    }

    public List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context) {
        return displayable(WebItemModuleDescriptor.class, section, WebItemModuleDescriptor::getSection, context);
    }

    public List<WebPanel> getDisplayableWebPanels(String location, Map<String, Object> context) {
        List<WebPanel> result = new ArrayList<WebPanel>();
        for (WebPanelModuleDescriptor panel : displayable(WebPanelModuleDescriptor.class, location, WebPanelModuleDescriptor::getLocation, context)) {
            result.add(panel.getModule());
        }
        return result;
    }

    private <D extends AbstractWebFragmentModuleDescriptor<?>> List<D> displayable(Class<D> type, String location,
            Function<D, String> place, Map<String, Object> context) {
        List<D> result = new ArrayList<D>();
        for (D descriptor : pluginAccessor.getEnabledModuleDescriptorsByClass(type)) {
            if (location.equals(place.apply(descriptor)) && descriptor.shouldDisplay(context)) {
                result.add(descriptor);
            }
        }
        result.sort(Comparator.comparingInt(AbstractWebFragmentModuleDescriptor::getWeight));
        return result;
    }
}
