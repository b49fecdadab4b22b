// Stand-in for the wiki server's API.
package com.atlassian.soy.renderer;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Renders soy templates. The stand-in has no soy engine: it writes the template's name and its
 * data plainly as HTML.
 */
public class SoyTemplateRenderer {

    public String render(String moduleKey, String templateName, Map<String, Object> data) throws SoyException {
        if (StringUtils.isBlank(templateName)) {
            throw new SoyException("No template given (module " + moduleKey + ")");
        }
        StringBuilder out = new StringBuilder("<div class=\"soy-template\" data-template=\"")
                .append(StringEscapeUtils.escapeHtml(templateName)).append("\"><dl>");
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            out.append("<dt>").append(StringEscapeUtils.escapeHtml(entry.getKey())).append("</dt><dd>")
                    .append(StringEscapeUtils.escapeHtml(String.valueOf(entry.getValue()))).append("</dd>");
        }
        return out.append("</dl></div>").toString();
    }
}
