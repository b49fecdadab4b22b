package net.renveno.confluence.skin.core.manager;

import net.renveno.confluence.skin.core.models.Template;

import org.springframework.stereotype.Component;

/**
 * Finds the theme's include templates (e.g. "comments", "labels-editor") on the classpath.
 */
@Component
public class GuTemplateManager {

    private static final String TEMPLATE_PATH = "net/renveno/confluence/skin/core/theme/templates/includes/";

    /**
     * The template of that name, or null when the plug-in ships none.
     */
    public Template getTemplate(String name) {
        String path = TEMPLATE_PATH + name + ".vm";
        return getClass().getClassLoader().getResource(path) != null ? new Template(path) : null;
    }
}
