/*
 * Immutable id and name of a group, written as attributes through the JAXB annotations on its
 * fields; it has no setters.
 */
package net.renveno.confluence.skin.core.models;

import javax.xml.bind.annotation.XmlAttribute;

public class Group {
    @XmlAttribute
    private final String id;
    @XmlAttribute
    private final String name;

    public Group(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
