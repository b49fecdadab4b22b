/*
 * Lists blog posts through the shared blog-post macro base, adding a background colour and a
 * lazy-loading shortcut for the desktop view. If the view is mobile, pagination is requested or a
 * start offset is given, rendering is handed to the base class unchanged. Otherwise the macro
 * rewrites its own parameters so the offset is 0 and the space key is concrete, marks that more
 * entries exist, and renders only the list template with those parameters. The template is chosen
 * by the mobile check each time it is asked for.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.manager.RegistrationManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists blog posts. On desktop without pagination and without a start offset,
 * only the list frame is rendered with the parameters needed to load the
 * entries starting at offset 0.
 */
@Component
public class BlogPostsMacro extends AbstractBlogPostsMacro {

	/**
	 * Serves both as the macro parameter name and as the Velocity context key, so the template
	 * reads the value under the same name the author typed.
	 */
	private static final String BACKGROUND_COLOR = "backgroundColor";
	private static final String TEMPLATE_BLOG_POST_NEWSLIST = "/net/renveno/confluence/skin/core/theme/templates/macros/blogpost-list.vm";

	/**
	 * Mobile counterpart of the list template, returned by getVelocityTemplate when
	 * isMobileDevice() is true.
	 */
	private static final String TEMPLATE_BLOG_POST_NEWSLIST_MOBILE = "/net/renveno/confluence/skin/core/theme/templates/macros/blogpost-list-mobile.vm";


	/**
	 * Package-private constructor; every dependency is forwarded to the base class and none is
	 * kept here.
	 */
	@Autowired
    BlogPostsMacro(RegistrationManager registrationManager,
                   @ComponentImport HttpContext httpContext,
                   @ComponentImport XhtmlContent xhtmlContent,
                   @ComponentImport FormatSettingsManager formatSettingsManager,
			              @ComponentImport LocaleManager localeManager,
                   @ComponentImport SearchManager searchManager,
                   @ComponentImport Renderer viewRenderer,
                   @ComponentImport I18nResolver i18nResolver,
                   @ComponentImport SpaceManager spaceManager,
                   @ComponentImport NetworkService networkService) {
        super(registrationManager, httpContext, xhtmlContent, formatSettingsManager, localeManager, searchManager, viewRenderer, i18nResolver, spaceManager, networkService);
	}

	@Override
	public String execute(MacroExecutionContext ctx) throws MacroException {
		// The background colour is added before the branch, but only the else branch renders with
		// this map; the delegating branch calls super.execute, which builds its own context.
		Map<String, Object> velocityContextMap = super.defaultVelocityContext(ctx);
		String backgroundColor = MacroUtilities.getStringParameter(ctx.getParams(), BACKGROUND_COLOR, "transparent");
		velocityContextMap.put(BACKGROUND_COLOR, backgroundColor);

		// An explicit startOffset of -1 counts as absent, because -1 is also the default that
		// marks "not given"; any other value, including 0, makes the macro delegate.
		if(isMobileDevice() || MacroUtilities.getBooleanParameter(ctx.getParams(), "usepagination", false) || MacroUtilities.getIntegerParameter(ctx.getParams(), "startOffset", -1) != -1) {
			return super.execute(ctx);
		} else {
			// Writing into the macro's own parameter map is what the template later exposes
			// through "params", so the entry loading starts at 0.
			ctx.getParams().put("startOffset", "0");
			// Set without counting any posts, so the frame always offers to load more.
			velocityContextMap.put("hasMore", true);
			String spaceKey = MacroUtilities.getStringParameter(ctx.getParams(), "spaces", "@self");
			// Example: spaces="@self" or spaces="  " is replaced by the key of the page being
			// rendered; spaces="DOCS" is kept as given.
			if ("@self".equals(spaceKey) || StringUtils.isBlank(spaceKey)) {
				spaceKey = ctx.getPageContext().getSpaceKey();
			}
			// store the resolved space key explicitly in the params
			ctx.getParams().put("spaces", spaceKey);
			velocityContextMap.put("params", ctx.getParams());
			// This branch is reached only when isMobileDevice() was false above, so the desktop
			// list template is expected here.
			return VelocityUtils.getRenderedTemplate(getVelocityTemplate(), velocityContextMap);
		}
	}

	@Override
	protected String getMacroLabel() {
		// Resource key for the macro's display label, looked up by the base class.
		return "net.renveno.confluence.skin.core.gu-blog-posts.label";
	}

	@Override
	public String getVelocityTemplate() {
		if (isMobileDevice()) {
			return TEMPLATE_BLOG_POST_NEWSLIST_MOBILE;
		}
		return TEMPLATE_BLOG_POST_NEWSLIST;
	}

	/**
	 * Adds no entries, so the context holds only what defaultVelocityContext and execute put in
	 * it.
	 */
	@Override
	protected void enhanceVelocityContext(MacroExecutionContext ctx, Map<String, Object> velocityContextMap) {
	}
}
