/*
 * Top-stories slider macro built on AbstractBlogPostsMacro; the base class runs the blog-post
 * search and renders the chosen template. This subclass picks a mobile or desktop template per
 * request and fixes the showFirstThumbnailFallback parameter before handing over. When the base
 * calls enhanceVelocityContext, it adds the slider settings: display mode, width, autoslide and
 * duration timings scaled by 1000, and height. It also adds a navigation-button offset for the
 * full-image-slider mode, the titled-panel class name of the space or global design, and three
 * optional colours.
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

import net.renveno.confluence.skin.core.designs.DesignManager;
import net.renveno.confluence.skin.core.manager.RegistrationManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TopStoriesMacro extends AbstractBlogPostsMacro {

  private static final String TEMPLATE_BLOG_POST_NEWSLIST =
    "/net/renveno/confluence/skin/core/theme/templates/macros/blogpost-top-stories.vm";
  private static final String TEMPLATE_BLOG_POST_NEWSLIST_MOBILE =
    "/net/renveno/confluence/skin/core/theme/templates/macros/blogpost-list-mobile.vm";

  private static final String DISPLAY_KEY = "display";
  private static final String FULL_WIDTH_KEY = "fullView";
  /**
   * Only this exact display value switches on full-width mode and the navigation-button offset.
   */
  private static final String FULL_WIDTH_OPTION = "full-image-slider";
  private static final String WIDTH_KEY = "width";
  private static final String TITLE_KEY = "title";
  private static final String AUTOSLIDE = "autoSlide";
  private static final String DURATION = "duration";
  private static final String RANDOM_INIT_SLIDE = "randomInitSlide";
  private static final String SLIDER_HEIGHT = "sliderHeight";
  private static final String BUTTON_POSITION_KEY = "buttonOffset";
  private static final Integer DEFAULT_HEIGHT = 250;
  /**
   * Half of this is subtracted from half the slider height to centre the navigation buttons
   * vertically.
   */
  private static final Integer NAV_BUTTON_HEIGHT = 52;

  private static final String NAVIGATION_ARROWS_COLOR_KEY = "navigationArrowsColor";
  private static final String NAVIGATION_DOTS_COLOR_KEY = "navigationDotsColor";
  private static final String TEXTBOX_BACKGROUND_COLOR_KEY = "textboxBackgroundColor";

  /**
   * Used only to look up the "design" class name for the current space.
   */
  private DesignManager designManager;

  @Autowired
  TopStoriesMacro(DesignManager designManager, RegistrationManager registrationManager,
    final @ComponentImport HttpContext httpContext, final @ComponentImport XhtmlContent xhtmlContent,
    final @ComponentImport FormatSettingsManager formatSettingsManager, final @ComponentImport LocaleManager localeManager,
    final @ComponentImport SearchManager searchManager, final @ComponentImport Renderer viewRenderer,
    final @ComponentImport I18nResolver i18nResolver, final @ComponentImport SpaceManager spaceManager,
    final @ComponentImport NetworkService networkService) {
    super(registrationManager, httpContext, xhtmlContent, formatSettingsManager, localeManager, searchManager,
      viewRenderer, i18nResolver, spaceManager, networkService);
    this.designManager = designManager;
  }

  @Override
  public String execute(final MacroExecutionContext ctx) throws MacroException {

    // Turns the flag into the string "true" or "false", defaulting to true, and stores it back in
    // params so the base class reads a defined value.
    ctx.getParams().put("showFirstThumbnailFallback", "" + MacroUtilities.getBooleanParameter(ctx.getParams(), "showFirstThumbnailFallback", true));

    return super.execute(ctx);
  }

  @Override
  protected String getMacroLabel() {
    return "net.renveno.confluence.skin.core.top-stories.label";
  }

  @Override
  protected void enhanceVelocityContext(final MacroExecutionContext ctx, final Map<String, Object> velocityContextMap) {
    velocityContextMap.put(TITLE_KEY, MacroUtilities.getTitleFromMacroParams(i18nResolver, ctx.getParams()));
    Integer height = MacroUtilities.getIntegerParameter(ctx.getParams(), SLIDER_HEIGHT, DEFAULT_HEIGHT);
    String displayOption = (String) ctx.getParams().get(DISPLAY_KEY);
    // Calling equals on the constant makes a missing display parameter (null) yield false instead
    // of throwing.
    Boolean isFullWidth = FULL_WIDTH_OPTION.equals(displayOption);
    if (isFullWidth) {
      // Integer division is used here. The default 250 gives 125 − 26 = 99, and a height of 251
      // also gives 99.
      Integer navButtonPosition = height / 2 - NAV_BUTTON_HEIGHT / 2;
      velocityContextMap.put(BUTTON_POSITION_KEY, navButtonPosition);
    }
    // Stored as given, so the value may be null when the parameter is absent.
    velocityContextMap.put(DISPLAY_KEY, displayOption);
    velocityContextMap.put(FULL_WIDTH_KEY, isFullWidth);
    // A bare number such as "600" becomes "600px", while "80%" passes unchanged. When no width is
    // given, "100%" is used.
    velocityContextMap.put(WIDTH_KEY, getWidth(MacroUtilities.getStringParameter(ctx.getParams(), WIDTH_KEY, "100%")));
    // Both timings are multiplied by 1000, so the defaults of 4 and 1 become 4000 and 1000.
    velocityContextMap.put(AUTOSLIDE, MacroUtilities.getIntegerParameter(ctx.getParams(), AUTOSLIDE, 4) * 1000);
    velocityContextMap.put(DURATION, MacroUtilities.getIntegerParameter(ctx.getParams(), DURATION, 1) * 1000);
    velocityContextMap.put(RANDOM_INIT_SLIDE, MacroUtilities.getBooleanParameter(ctx.getParams(), RANDOM_INIT_SLIDE, true));
    velocityContextMap.put(SLIDER_HEIGHT, height);
    // Needs a page context with a space key. The descriptor comes from the space's design, or the
    // global one, and only its skin's titled-panel class name is kept.
    velocityContextMap.put("design",
      designManager.getSpaceOrGlobalDesignDescriptor(ctx.getPageContext().getSpaceKey()).getSkin().getTitledPanelBoxClassname());
    // These colours default to an empty string, unlike the teaser box colour, which defaults to
    // null.
    velocityContextMap.put(NAVIGATION_ARROWS_COLOR_KEY, MacroUtilities.getStringParameter(ctx.getParams(), NAVIGATION_ARROWS_COLOR_KEY, ""));
    velocityContextMap.put(NAVIGATION_DOTS_COLOR_KEY, MacroUtilities.getStringParameter(ctx.getParams(), NAVIGATION_DOTS_COLOR_KEY, ""));
    velocityContextMap.put(TEXTBOX_BACKGROUND_COLOR_KEY, MacroUtilities.getStringParameter(ctx.getParams(), TEXTBOX_BACKGROUND_COLOR_KEY, ""));

  }

  /**
   * StringUtils.isNumeric accepts only digits, so "12.5" or "600px" are returned unchanged.
   */
  private String getWidth(String width) {
    if (StringUtils.isNumeric(width)) {
      return width + "px";
    } else {
      return width;
    }
  }

  @Override
  public String getVelocityTemplate() {
    // isMobileDevice is checked on each call, so the template can differ from one request to the
    // next.
    if (isMobileDevice()) {
      return TEMPLATE_BLOG_POST_NEWSLIST_MOBILE;
    }
    return TEMPLATE_BLOG_POST_NEWSLIST;
  }
}
