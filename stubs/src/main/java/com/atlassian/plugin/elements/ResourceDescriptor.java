// Stand-in for the wiki server's API.
package com.atlassian.plugin.elements;

import org.dom4j.Element;

/**
 * A resource element of a descriptor: {@code <resource type="download" name="x.png" location="path"/>}.
 * A name ending in "/" stands for every resource below that directory.
 */
public class ResourceDescriptor {

    private final String type;
    private final String name;
    private final String location;

    public ResourceDescriptor(Element element) {
        this.type = element.attributeValue("type");
        this.name = element.attributeValue("name");
        this.location = element.attributeValue("location");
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

    public boolean doesTypeAndNameMatch(String type, String name) {
        return this.type != null && this.type.equals(type) && name != null && this.name != null
                && (this.name.equals(name) || this.name.endsWith("/") && name.startsWith(this.name));
    }

    /** The location of that resource name, which this descriptor must match. */
    public ResourceLocation getResourceLocationForName(String name) {
        return new ResourceLocation();
    }
}
