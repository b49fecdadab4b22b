/*
 * Wraps the macro body in one HTML element whose tag, class and style come from the parameters.
 * Both entry points end in the legacy execute method, which validates the tag name, HTML-escapes
 * the attribute values and assembles the markup in a string builder. The body itself is inserted
 * unchanged.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Enclose a block of text in an element named by the macro parameter
 * <code>elem</code> (default <code>&lt;div&gt;</code>). The parameter
 * <code>class</code> is written as the element's class attribute,
 * the parameter <code>style</code> as its style attribute. If
 * <code>showBr</code> is <code>true</code>, a clearing
 * <code>&lt;br&gt;</code> is appended to the body.
 */

public class CssClassMacro extends BaseMacro implements Macro {

	public boolean isInline() {
		return false;
	}

    /**
     * The key is the canonical name of the Blockelement class.
     */
    public static final String PLUGIN_ID_KEY=
		Blockelement.class.getCanonicalName();

    public boolean hasBody() {
        return true;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    /**
     * The new-renderer entry point forwards with the page context and converts the legacy
     * exception type.
     */
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            return this.execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    @Override
	public BodyType getBodyType() {
		return BodyType.RICH_TEXT;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.INLINE;
	}

	public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {
		String elem="div";

		String elemParam=(String) macroParams.get("elem");
		// The trimmed tag must start with a letter followed by letters, digits or hyphens; e.g. "
		// h2 " becomes "h2", while "div onclick=x" or "1p" falls back to div.
		if(StringUtils.isNotBlank(elemParam) && elemParam.trim().matches("[A-Za-z][A-Za-z0-9-]*")) {
			elem = elemParam.trim();
		}
		String cssClass=(String) macroParams.get("class");
		String style=(String) macroParams.get("style");
		// Only the exact lowercase string "true" enables the break; "TRUE" or "yes" do not.
		Boolean showBr="true".equals((String) macroParams.get("showBr"));
        
		StringBuilder out = new StringBuilder();
		out.append("<").append(elem);
		if(StringUtils.isNotBlank(cssClass)) {
			// Blank values omit the attribute entirely rather than writing an empty one.
			out.append(" class=\"").append(StringEscapeUtils.escapeHtml(cssClass)).append("\"");
		}
		if (StringUtils.isNotBlank(style)) {
			out.append(" style=\"").append(StringEscapeUtils.escapeHtml(style)).append("\"");
		}
		// The body is appended as received, without escaping.
		out.append(">").append(body);
		if(showBr) {
			out.append("<br style='clear:both' class='clear' />");
		}
		// The closing tag reuses the validated name, so opening and closing tags always match.
		out.append("</").append(elem).append(">");
		return out.toString();
	}
}
