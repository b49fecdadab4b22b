// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders velocity templates from the classpath (velocity 1.7).
 */
public class VelocityUtils {

    private static volatile VelocityEngine engine;

    /** Renders the template at the classpath path with the given context; failures are thrown. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String getRenderedTemplate(String templatePath, Map context) {
        String path = templatePath.startsWith("/") ? templatePath.substring(1) : templatePath;
        StringWriter writer = new StringWriter();
        try {
            getEngine().getTemplate(path, "UTF-8").merge(new VelocityContext(new HashMap<String, Object>(context)), writer);
        } catch (Exception e) {
            // Errors are thrown here, while the server's getRenderedTemplate logs and swallows
            // them.
            throw new IllegalStateException("Cannot render velocity template " + templatePath + ": " + e.getMessage(), e);
        }
        return writer.toString();
    }

    /** Renders a template given as text with the given context. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String getRenderedContent(CharSequence template, Map context) {
        StringWriter writer = new StringWriter();
        try {
            getEngine().evaluate(new VelocityContext(new HashMap<String, Object>(context)), writer, "content", template.toString());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot render velocity content: " + e.getMessage(), e);
        }
        return writer.toString();
    }

    /** Drops the loaded templates, so they are read again. */
    public static void flushTemplates() {
        engine = null;
    }

    private static VelocityEngine getEngine() throws Exception {
        VelocityEngine current = engine;
        if (current == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
            properties.setProperty("class.resource.loader.cache", "true");
            properties.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
            // No global macro library is loaded, so macros that the server's own templates define
            // are not there in this stub.
            properties.setProperty("velocimacro.library", "");
            properties.setProperty("input.encoding", "UTF-8");
            properties.setProperty("output.encoding", "UTF-8");
            current = new VelocityEngine();
            current.init(properties);
            engine = current;
        }
        return current;
    }
}
