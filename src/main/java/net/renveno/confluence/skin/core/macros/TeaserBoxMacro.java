/*
 * Blog-post teaser box macro built on AbstractBlogPostsMacro, which does the shared search and
 * rendering. This subclass supplies its label key, its own Velocity template and a default result
 * count of three. execute fills in maxResults before handing over to the base class. The base then
 * calls enhanceVelocityContext back so that this class can add the box colour, the height and a
 * title offset derived from the height.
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
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Map;

import net.renveno.confluence.skin.core.manager.RegistrationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeaserBoxMacro extends AbstractBlogPostsMacro {

  private static final String TEMPLATE_CONTENT_TEASER =
    "/net/renveno/confluence/skin/core/theme/templates/macros/teaser-box.vm";
  /**
   * The parameter key the base class reads from the same params map to limit how many posts are
   * listed.
   */
  private static final String MAX_RESULT_KEY = "maxResults";
  private static final String DEFAULT_TEASER_MAX_RESULT = "3";
  private static final String COLOR_KEY = "teaserBoxColor";
  private static final String HEIGHT_KEY = "height";
  private static final String TITLE_OFFSET_KEY = "titleOffset";
  /**
   * Used when the height parameter is missing. TEASER_TITLE_HEIGHT is subtracted from the height
   * to get the title offset.
   */
  private static final Integer DEFAULT_TEASER_HEIGHT = 150;
  private static final Integer TEASER_TITLE_HEIGHT = 40;

  /**
   * Every collaborator goes straight to the base class; this subclass keeps no state of its own.
   */
  @Autowired
  TeaserBoxMacro(final RegistrationManager registrationManager, final @ComponentImport HttpContext httpContext,
    final @ComponentImport XhtmlContent xhtmlContent, final @ComponentImport FormatSettingsManager formatSettingsManager,
    final @ComponentImport LocaleManager localeManager, final @ComponentImport SearchManager searchManager,
    final @ComponentImport Renderer viewRenderer, final @ComponentImport I18nResolver i18nResolver,
    final @ComponentImport SpaceManager spaceManager, final @ComponentImport NetworkService networkService) {
    super(registrationManager, httpContext, xhtmlContent, formatSettingsManager, localeManager, searchManager,
      viewRenderer, i18nResolver, spaceManager, networkService);
  }

  @Override
  public String execute(MacroExecutionContext ctx) throws MacroException {
    // Writes the resolved value back into the params map, so the base class finds "3" when the
    // user gave none. This relies on ctx.getParams() being mutable.
    ctx.getParams().put(MAX_RESULT_KEY, MacroUtilities.getStringParameter(ctx.getParams(), MAX_RESULT_KEY, DEFAULT_TEASER_MAX_RESULT));
    return super.execute(ctx);
  }

  @Override
  protected String getMacroLabel() {
    return "net.renveno.confluence.skin.core.teaser-box.label";
  }

  @Override
  protected String getVelocityTemplate() {
    return TEMPLATE_CONTENT_TEASER;
  }

  @Override
  protected void enhanceVelocityContext(MacroExecutionContext ctx, Map<String, Object> velocityContextMap) {
    // With no colour parameter, the key is still put but its value is null.
    velocityContextMap.put(COLOR_KEY, MacroUtilities.getStringParameter(ctx.getParams(), COLOR_KEY, null));

    // The same value feeds both the height key and the offset, so they always stay consistent.
    final Integer teaserBoxHeight = MacroUtilities.getIntegerParameter(ctx.getParams(), HEIGHT_KEY, DEFAULT_TEASER_HEIGHT);
    velocityContextMap.put(HEIGHT_KEY, teaserBoxHeight);
    // Offset is the height minus 40. The default 150 gives 110, and height 30 gives -10, because
    // no lower bound is enforced.
    velocityContextMap.put(TITLE_OFFSET_KEY, teaserBoxHeight - TEASER_TITLE_HEIGHT);

  }

}
