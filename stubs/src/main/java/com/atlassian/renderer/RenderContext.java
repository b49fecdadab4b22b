// Stand-in for the wiki server's API.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one rendering run: its parameters and the output type ("display", "preview", "pdf", ...).
 */
public class RenderContext {

    private final Map<Object, Object> params = new HashMap<Object, Object>();
    private String outputType = "display";

    @SuppressWarnings("rawtypes")
    public Map getParams() {
        return params;
    }

    public Object getParam(Object key) {
        return params.get(key);
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
