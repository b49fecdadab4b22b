/*
 * Mutable bean of a language entry with key, name, logo and href, each written as an attribute
 * through the JAXB annotation on its field. Setters store values as given, without checks, and
 * unset fields stay null.
 */
package net.renveno.confluence.skin.core.models;

import javax.xml.bind.annotation.XmlAttribute;

public class LanguageModel {
    @XmlAttribute
    private String key;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String logo;
    @XmlAttribute
    private String href;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
