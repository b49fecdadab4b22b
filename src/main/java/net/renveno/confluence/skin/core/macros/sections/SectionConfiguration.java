/*
 * Serializable holder of a string-to-string section map; the setter keeps the given map itself,
 * and the getter returns that same instance.
 */
package net.renveno.confluence.skin.core.macros.sections;

import java.io.Serializable;
import java.util.HashMap;

public class SectionConfiguration implements Serializable {
    private static final long serialVersionUID = 1;

    private HashMap<String, String> sections = new HashMap<>();

    public HashMap<String, String> getSections()
    {
        return this.sections;
    }

    public void setSections(HashMap<String, String> sections)
    {
        this.sections = sections;
    }

}
