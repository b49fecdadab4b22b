/*
 * Immutable pair of a username and a full name, written as attributes through the JAXB annotations
 * on its fields.
 */
package net.renveno.confluence.skin.core.models;

import javax.xml.bind.annotation.XmlAttribute;

public class User {
    /**
     * The username.
     */
    @XmlAttribute
    private final String id;
    /**
     * The full name.
     */
    @XmlAttribute
    private final String name;

    public User(String id, String name) {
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
