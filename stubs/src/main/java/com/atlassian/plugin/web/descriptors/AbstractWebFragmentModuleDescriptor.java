// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.model.WebLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Base of web items, sections and panels: attribute weight (default 1000), a label child
 * {@code <label key=""/>} and conditions: {@code <condition class="" invert="true">} with
 * {@code <param name="" value=""/>} children, grouped by {@code <conditions type="AND|OR">};
 * several conditions in one place must all hold.
 */
public abstract class AbstractWebFragmentModuleDescriptor<T> extends AbstractModuleDescriptor<T> {

    protected final HostContainer hostContainer;
    private int weight;
    private WebLabel webLabel;
    private Condition condition;

    protected AbstractWebFragmentModuleDescriptor(HostContainer hostContainer) {
        super(new ModuleFactory(hostContainer));
        this.hostContainer = hostContainer;
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        String weightValue = element.attributeValue("weight");
        weight = weightValue == null ? 1000 : Integer.parseInt(weightValue.trim());
        Element label = element.element("label");
        // Only the key attribute is kept, so `<param>` children of the label are dropped here; the
        // plugin framework fills those params into the label text.
        webLabel = label == null ? null : new WebLabel(label.attributeValue("key"));
        condition = conditions(element, false, false);
    }

    private Condition conditions(Element parent, boolean or, boolean invert) {
        List<Condition> parts = new ArrayList<Condition>();
        for (Object o : parent.elements()) {
            Element element = (Element) o;
            boolean inverted = "true".equals(element.attributeValue("invert"));
            if ("conditions".equals(element.getName())) {
                parts.add(conditions(element, "OR".equalsIgnoreCase(element.attributeValue("type")), inverted));
            } else if ("condition".equals(element.getName())) {
                Condition single = createCondition(element);
                parts.add(inverted ? new Combined(Collections.singletonList(single), false, true) : single);
            }
        }
        return parts.isEmpty() ? null : new Combined(parts, or, invert);
    }

    private Condition createCondition(Element element) {
        String className = element.attributeValue("class");
        try {
            Class<Condition> type = getPlugin().loadClass(className, getClass());
            Condition created = hostContainer.create(type);
            Map<String, String> params = new HashMap<String, String>();
            for (Object o : element.elements("param")) {
                Element param = (Element) o;
                String value = param.attributeValue("value");
                params.put(param.attributeValue("name"), value != null ? value : param.getTextTrim());
            }
            created.init(params);
            return created;
        } catch (ClassNotFoundException e) {
            throw new PluginParseException("No condition class " + className + " in " + getCompleteKey(), e);
        }
    }

    public int getWeight() {
        return weight;
    }

    public WebLabel getWebLabel() {
        return webLabel;
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        return condition == null || condition.shouldDisplay(context);
    }

    private static final class Combined implements Condition {

        private final List<Condition> parts;
        private final boolean or;
        private final boolean invert;

        Combined(List<Condition> parts, boolean or, boolean invert) {
            this.parts = parts;
            this.or = or;
            this.invert = invert;
        }

        public void init(Map<String, String> params) {
        }

        public boolean shouldDisplay(Map<String, Object> context) {
            boolean result = !or;
            for (Condition part : parts) {
                if (part.shouldDisplay(context) == or) {
                    result = or;
                    break;
                }
            }
            return result != invert;
        }
    }
}
