// Stand-in for the wiki server's API.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {

    private final PageContext pageContext;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * A render context that is no PageContext is carried over (params, output type) into a new one.
     */
    @SuppressWarnings("unchecked")
    public DefaultConversionContext(RenderContext renderContext) {
        if (renderContext instanceof PageContext) {
            pageContext = (PageContext) renderContext;
        } else {
            pageContext = new PageContext();
            if (renderContext != null) {
                pageContext.getParams().putAll(renderContext.getParams());
                pageContext.setOutputType(renderContext.getOutputType());
            }
        }
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public ContentEntityObject getEntity() {
        return pageContext.getEntity();
    }

    public String getSpaceKey() {
        return pageContext.getSpaceKey();
    }

    public String getOutputType() {
        return pageContext.getOutputType();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String getPropertyAsString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }
}
