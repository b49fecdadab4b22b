package net.renveno.confluence.skin.core.models;

/**
 * A velocity template of the plug-in, by its classpath path.
 */
public class Template {

    private final String template;

    public Template(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }
}
