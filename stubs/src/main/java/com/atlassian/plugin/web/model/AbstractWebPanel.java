// Stand-in for the wiki server's API.
package com.atlassian.plugin.web.model;

import com.atlassian.plugin.PluginAccessor;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Base of web panels that produce their HTML as a string. */
public abstract class AbstractWebPanel implements WebPanel {

    protected AbstractWebPanel(PluginAccessor pluginAccessor) {
    }

    public void writeHtml(Writer writer, Map<String, Object> context) throws IOException {
        writer.write(getHtml(context));
    }
}
