// Stand-in for the wiki server's API.
package com.atlassian.plugin.elements;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * A resource element of a descriptor: {@code <resource type="download" name="x.png" location="path"/>}
 * with optional {@code <param name="" value=""/>} children. A name ending in "/" stands for every
 * resource below that directory.
 */
public class ResourceDescriptor {

    private final String type;
    private final String name;
    private final String location;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public ResourceDescriptor(Element element) {
        this.type = element.attributeValue("type");
        this.name = element.attributeValue("name");
        this.location = element.attributeValue("location");
        for (Object o : element.elements("param")) {
            Element param = (Element) o;
            String value = param.attributeValue("value");
            params.put(param.attributeValue("name"), value != null ? value : param.getTextTrim());
        }
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public boolean doesTypeAndNameMatch(String type, String name) {
        return this.type != null && this.type.equals(type) && name != null && this.name != null
                && (this.name.equals(name) || this.name.endsWith("/") && name.startsWith(this.name));
    }

    /** The location of that resource name, which this descriptor must match. */
    public ResourceLocation getResourceLocationForName(String name) {
        String path = this.name.equals(name) ? location : location + name.substring(this.name.length());
        return new ResourceLocation(path, name, type, params);
    }
}
