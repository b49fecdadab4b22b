// Stand-in for the wiki server's API.
package com.atlassian.soy.renderer;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.util.Map;

/** Renders soy templates: compiles the soy resources of a web resource with com.google.template:soy. */
public class SoyTemplateRenderer {

    private final PluginAccessor pluginAccessor;

    public SoyTemplateRenderer(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public String render(String moduleKey, String templateName, Map<String, Object> data) throws SoyException {
        AbstractModuleDescriptor<?> module = pluginAccessor.getEnabledPluginModule(moduleKey);
        if (module == null) {
            throw new SoyException("No web resource " + moduleKey);
        }
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (ResourceDescriptor resource : module.getResourceDescriptors()) {
            if ("soy".equals(resource.getType())) {
                files.add(module.getPlugin().getClassLoader().getResource(resource.getLocation()));
            }
        }
        SoyTofu tofu = files.build().compileToTofu();
        if (!tofu.hasTemplate(templateName)) {
            throw new SoyException("No template " + templateName + " in " + moduleKey);
        }
        return tofu.newRenderer(templateName).setData(data).render();
    }
}
