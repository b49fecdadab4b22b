// Stand-in for the wiki server's API.
package com.atlassian.plugin;

/** A plug-in descriptor or module configuration that cannot be used. */
public class PluginParseException extends RuntimeException {

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
