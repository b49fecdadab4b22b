// Stand-in for the wiki server's API.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

/**
 * The context of a storage format conversion: the page context and named properties
 * (e.g. "output-device-type", "macroDefinition").
 */
public interface ConversionContext {

    PageContext getPageContext();

    ContentEntityObject getEntity();

    String getSpaceKey();

    String getOutputType();

    Object getProperty(String name);

    String getPropertyAsString(String name);

    void setProperty(String name, Object value);
}
