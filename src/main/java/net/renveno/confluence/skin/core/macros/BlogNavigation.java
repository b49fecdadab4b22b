/*
 * Renders a link to the blog post that comes after or before the current one, choosing the
 * direction from the "dir" macro parameter. Both renderer entry points end in the
 * conversion-context execute method. That method asks the page manager for the neighbouring post
 * and, if one exists, fills a Velocity context with the post, a date formatter and the direction,
 * then renders the classpath template. Any other entity, or a post with no neighbour, yields an
 * empty string.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.timezone.TimeZoneManager;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This macro renders a link to the next or previous blog post of the
 * current blog post, depending on the <code>dir</code> parameter.
 * 
 * See the file <code>templates/macros/blog-navigation.vm</code>.
 * 
 */
@Component
public class BlogNavigation extends BaseMacro implements Macro {

	/**
	 * Classpath location passed to VelocityUtils on every render; it has no leading slash, unlike
	 * the templates in BlogPostsMacro.
	 */
	private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/blog-navigation.vm";

	private final PageManager pageManager;
	private final LocaleManager localeManager;
	private final FormatSettingsManager formatSettingsManager;
	private final TimeZoneManager timeZoneManager;

	/**
	 * All four collaborators are imported host components and are only read afterwards; the time
	 * zone manager is queried anew on each render rather than captured here.
	 */
	@Autowired
	public BlogNavigation(
			@ComponentImport PageManager pageManager,
			@ComponentImport LocaleManager localeManager,
			@ComponentImport FormatSettingsManager formatSettingsManager,
			@ComponentImport TimeZoneManager timeZoneManager) {
		this.pageManager = pageManager;
		this.localeManager = localeManager;
		this.formatSettingsManager = formatSettingsManager;
		this.timeZoneManager = timeZoneManager;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	/**
	 * @see com.atlassian.renderer.v2.macro.Macro#execute(Map,String,RenderContext)
	 * */
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		try {
			// The legacy wiki-renderer entry point wraps the old render context so both renderers
			// share one code path; the checked exception is converted back to the legacy type.
			return execute(parameters, body, new DefaultConversionContext(renderContext));
		} catch (MacroExecutionException e) {
			throw new MacroException(e);
		}
	}

	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
			throws MacroExecutionException {
		ContentEntityObject contentEntityObject = conversionContext.getEntity();
		// The default is "next" when the parameter is absent; only the exact lowercase string
		// "next" selects forward, so "previous", "prev" or even "Next" all fall into the
		// previous-post branch below.
		String direction = MacroUtilities.getStringParameter(parameters, "dir", "next");
		// Only blog posts have neighbours. For any other entity, or none, the method falls through
		// to the empty output.
		if (contentEntityObject instanceof BlogPost) {
			BlogPost currentBlogPost = (BlogPost) contentEntityObject;

			// Example: on a post with dir="next", findNextBlogPost is used; with dir="back",
			// findPreviousBlogPost is used.
			BlogPost post = "next".equals(direction) ? pageManager.findNextBlogPost(currentBlogPost)
					: pageManager.findPreviousBlogPost(currentBlogPost);

			// A null result means the current post is the first or last in that direction, and the
			// template is skipped.
			if (post != null) {
				Map<String, Object> context = MacroUtils.defaultVelocityContext();
				context.put("post", post);
				// A fresh formatter is built per render so dates follow the viewing user's time
				// zone, not a shared one.
				context.put("dateFormatter", new DateFormatter(timeZoneManager.getUserTimeZone(), formatSettingsManager, localeManager));
				context.put("dir", direction);
				// Lets the template switch its markup for the mobile view of the same request.
				context.put("isMobileDevice", MacroUtilities.isMobileView(conversionContext));
				return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
			}
		}

		// Nothing is rendered when there is no blog post context or no neighbouring post in the
		// chosen direction.
		return "";
	}
}
