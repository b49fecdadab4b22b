// Stand-in for the wiki server's API.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders wiki markup. The stand-in keeps wiki markup as text, HTML-escaped.
 */
public class SubRenderer {

    public String render(String wiki, RenderContext renderContext, RenderMode renderMode) {
        return wiki == null ? "" : StringEscapeUtils.escapeHtml(wiki);
    }
}
