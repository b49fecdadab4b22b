// Stand-in for the wiki server's API.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.xhtml.api.XhtmlContent;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders storage format to view (with XhtmlContent); a conversion error gives an error box.
 */
public class Renderer {

    private final XhtmlContent xhtmlContent;

    public Renderer(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public String render(String storage, ConversionContext context) {
        try {
            return xhtmlContent.convertStorageToView(storage, context);
        } catch (Exception e) {
            return "<div class=\"error\">" + StringEscapeUtils.escapeHtml(e.getMessage()) + "</div>";
        }
    }
}
