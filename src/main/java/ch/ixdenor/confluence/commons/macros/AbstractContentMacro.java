/*
 * Builds a paged list of blog posts for a subclass's velocity template.
 * execute(MacroExecutionContext) resolves the space keys and authors, loads every blog post from
 * the search index, keeps those matching both and sorts them newest first. It then cuts the page
 * given by startOffset and maxResults, and turns each post into a map with its URL, text excerpt
 * and thumbnail. One velocity context per call is shared through velocityContexts, so a subclass
 * may fill it via defaultVelocityContext before execute runs; execute drops it when it ends.
 */
package ch.ixdenor.confluence.commons.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;
import ch.ixdenor.confluence.commons.macros.params.AuthorParameter;
import ch.ixdenor.confluence.commons.macros.params.SpaceKeyParameter;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.ContentFilteringMacro;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.params.ParameterException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Base of the macros listing blog posts: the posts of the spaces asked for ("spaces", default
 * "@self", "@all" for every space; "author" to limit the authors), newest first, "maxResults"
 * from "startOffset" on, rendered with the subclass's template. Both renderers go through
 * execute(Map, String, RenderContext), so checks a subclass makes there apply to both.
 */
public abstract class AbstractContentMacro extends ContentFilteringMacro implements Macro {

    public static final String ALL_SPACES = "@all";
    /**
     * Also the default thumbnail type when showFirstThumbnailFallback is exactly "false"; with it,
     * only an image named "thumbnail..." is used.
     */
    public static final String THUMBNAIL_NO_FALLBACK = "noFallback";

    private static final int DEFAULT_MAX_RESULTS = 10;
    /**
     * StringUtils.abbreviate counts its "..." in this width, so a 400-character text becomes 247
     * characters plus "...".
     */
    private static final int EXCERPT_LENGTH = 250;
    private static final String MOBILE_PATH = "/plugins/servlet/mobile";

    /**
     * Page context parameter set while a post's excerpt renders; content macros in it stay empty,
     * so a post listing itself cannot recurse.
     */
    private static final String EXCERPT_RENDERING = AbstractContentMacro.class.getName() + ".excerpt";

    /**
     * Services the subclasses can use in enhanceVelocityContext; in this class httpContext is read
     * only by isMobileDevice.
     */
    protected final HttpContext httpContext;
    protected final FormatSettingsManager formatSettingsManager;
    protected final LocaleManager localeManager;
    protected final SearchManager searchManager;
    protected final Renderer viewRenderer;
    protected final I18nResolver i18nResolver;
    protected final SpaceManager spaceManager;
    protected final NetworkService networkService;

    /**
     * The velocity context of each running call, so that values a subclass puts in before calling
     * execute(MacroExecutionContext) reach the template.
     */
    private final Map<MacroExecutionContext, Map<String, Object>> velocityContexts = Collections.synchronizedMap(new WeakHashMap<>());

    protected AbstractContentMacro(HttpContext httpContext, XhtmlContent xhtmlContent, FormatSettingsManager formatSettingsManager,
                                   LocaleManager localeManager, SearchManager searchManager, Renderer viewRenderer,
                                   I18nResolver i18nResolver, SpaceManager spaceManager, NetworkService networkService) {
        this.httpContext = httpContext;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.searchManager = searchManager;
        this.viewRenderer = viewRenderer;
        this.i18nResolver = i18nResolver;
        this.spaceManager = spaceManager;
        this.networkService = networkService;
    }

    /**
     * The i18n key of the macro's name.
     */
    protected abstract String getMacroLabel();

    protected abstract String getVelocityTemplate();

    /**
     * Called after contents, hasMore and nextOffset are in the map and just before rendering, so a
     * subclass can read or replace them.
     */
    protected abstract void enhanceVelocityContext(MacroExecutionContext ctx, Map<String, Object> velocityContextMap);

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
     * Entry point of the XHTML renderer: it hands the page context to the older execute path and
     * wraps its MacroException in MacroExecutionException.
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            return execute(parameters, body, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    @Override
    public String execute(MacroExecutionContext ctx) throws MacroException {
        // While getExcerpt renders a post, the macro yields an empty string, which stops a post
        // that embeds a listing from rendering itself again.
        if (ctx.getPageContext() != null && ctx.getPageContext().getParam(EXCERPT_RENDERING) != null) {
            return "";
        }
        Map<String, String> params = ctx.getParams();
        try {
            Map<String, Object> velocityContext = defaultVelocityContext(ctx);
            List<BlogPost> posts = findBlogPosts(getSpaceKeys(ctx), new AuthorParameter(networkService).findValue(ctx));
            // Negative values are clamped to 0; a max of 0 gives an empty page, with hasMore true
            // whenever posts remain past the offset.
            int max = Math.max(0, MacroUtilities.getIntegerParameter(params, "maxResults", DEFAULT_MAX_RESULTS));
            int offset = Math.max(0, MacroUtilities.getIntegerParameter(params, "startOffset", 0));
            // An explicit thumbnailType wins. Otherwise showFirstThumbnailFallback equal to
            // "false" (case-sensitive, untrimmed) picks noFallback, and anything else leaves null,
            // which allows the first-image fallback.
            String thumbnailType = MacroUtilities.getStringParameter(params, "thumbnailType",
                    "false".equals(params.get("showFirstThumbnailFallback")) ? THUMBNAIL_NO_FALLBACK : null);

            List<Map<String, Object>> contents = new ArrayList<>();
            // Both bounds are clamped to the list size, and the sum is taken as a long so a huge
            // maxResults cannot overflow. With 20 posts, offset 15 and max 10 give posts 15 to 19;
            // offset 30 gives an empty page.
            for (BlogPost post : posts.subList(Math.min(offset, posts.size()), (int) Math.min((long) offset + max, posts.size()))) {
                Map<String, Object> item = new HashMap<>();
                item.put("content", post);
                item.put("url", GeneralUtil.getGlobalSettings().getBaseUrl() + post.getUrlPath());
                item.put("excerpt", getExcerpt(post));
                item.put("thumbnail", getThumbnail(post, thumbnailType));
                contents.add(item);
            }
            velocityContext.put("contents", contents);
            // With 20 posts, offset 0 and max 10 give hasMore true and nextOffset 10; offset 10
            // gives hasMore false.
            velocityContext.put("hasMore", (long) offset + max < posts.size());
            velocityContext.put("nextOffset", offset + max);
            enhanceVelocityContext(ctx, velocityContext);
            return VelocityUtils.getRenderedTemplate(getVelocityTemplate(), velocityContext);
        } catch (ParameterException | InvalidSearchException e) {
            throw new MacroException(e);
        } finally {
            // Removing the entry ends the sharing, so a later call with the same context object
            // starts from a fresh map.
            velocityContexts.remove(ctx);
        }
    }

    /**
     * The macro's velocity context: the default one with a date formatter and the parameters
     * ("params"). The same map for the whole call.
     */
    protected Map<String, Object> defaultVelocityContext(MacroExecutionContext ctx) {
        // computeIfAbsent on the synchronized map builds the map once per context, even if a
        // subclass asked for it first; later calls return that same instance.
        return velocityContexts.computeIfAbsent(ctx, c -> {
            Map<String, Object> context = MacroUtilities.defaultVelocityContextWithDateFormatter(c, formatSettingsManager, localeManager);
            context.put("params", c.getParams());
            return context;
        });
    }

    /**
     * True while the current request is for the wiki's mobile view.
     */
    protected boolean isMobileDevice() {
        HttpServletRequest request = httpContext.getRequest();
        return request != null && StringUtils.startsWith(request.getServletPath(), MOBILE_PATH);
    }

    private Set<String> getSpaceKeys(MacroExecutionContext ctx) throws ParameterException {
        // A blank or missing "spaces" becomes "", so SpaceKeyParameter reads "spaces", "space" or
        // "spaceKey" and defaults to the current page's space.
        if (!MacroUtilities.getStringParameter(ctx.getParams(), "spaces", "").contains(ALL_SPACES)) {
            return new SpaceKeyParameter(SpaceKeyParameter.SELF).findValue(ctx);
        }
        Set<String> spaceKeys = new LinkedHashSet<>();
        for (Space space : spaceManager.getAllSpaces()) {
            spaceKeys.add(space.getKey());
        }
        return spaceKeys;
    }

    /**
     * The blog posts of the spaces by the authors (any author when none is given), newest first.
     */
    private List<BlogPost> findBlogPosts(Set<String> spaceKeys, Set<String> authors) throws InvalidSearchException {
        // Only the content type goes into the query; the window 0 to Integer.MAX_VALUE asks for
        // every hit, and spaces and authors are filtered in memory below.
        SearchQueryParameters parameters = new SearchQueryParameters();
        parameters.setContentTypes(EnumSet.of(ContentTypeEnum.BLOG));
        List<BlogPost> posts = new ArrayList<>();
        for (Searchable found : searchManager.searchEntities(new ISearch(parameters, 0, Integer.MAX_VALUE), SearchManager.EntityVersionPolicy.LATEST_VERSION)) {
            BlogPost post = (BlogPost) found;
            // When authors are given, a post matches by its creator's username; posts without a
            // creator are then left out.
            if (spaceKeys.contains(post.getSpaceKey())
                    && (authors.isEmpty() || post.getCreator() != null && authors.contains(post.getCreator().getName()))) {
                posts.add(post);
            }
        }
        // Sorted after filtering, descending by creation date, so the page cut in execute starts
        // at the newest matching post.
        posts.sort(Comparator.comparing(BlogPost::getCreationDate).reversed());
        return posts;
    }

    /**
     * The start of the post's text as rendered, at most EXCERPT_LENGTH characters.
     */
    private String getExcerpt(BlogPost post) {
        // A fresh context for the post, so its macros render against the post and its space; the
        // flag is what the guard at the start of execute looks for.
        PageContext pageContext = new PageContext(post);
        pageContext.getParams().put(EXCERPT_RENDERING, Boolean.TRUE);
        String html = viewRenderer.render(StringUtils.defaultString(post.getBodyAsString()), new DefaultConversionContext(pageContext));
        // Tags become spaces so that words in adjacent elements stay apart, entities are decoded
        // after stripping, and whitespace runs collapse; "<p>A&amp;B</p><p>C</p>" ends as "A&B C".
        String text = StringEscapeUtils.unescapeHtml(html.replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
        return StringUtils.abbreviate(text, EXCERPT_LENGTH);
    }

    /**
     * The download URL of the post's image attachment named "thumbnail...", else (unless the
     * type is noFallback) of its first image.
     */
    private String getThumbnail(BlogPost post, String thumbnailType) {
        Attachment first = null;
        // The first image named "thumbnail..." in any case wins at once; until then, the first
        // image of any name is kept unless the type is noFallback. Attachments a.png and
        // Thumbnail.jpg give Thumbnail.jpg; noFallback with only a.png gives null.
        for (Attachment attachment : post.getLatestVersionsOfAttachments()) {
            if (StringUtils.startsWith(attachment.getMediaType(), "image/")) {
                if (attachment.getFileName().toLowerCase().startsWith("thumbnail")) {
                    first = attachment;
                    break;
                }
                if (first == null && !THUMBNAIL_NO_FALLBACK.equals(thumbnailType)) {
                    first = attachment;
                }
            }
        }
        return first == null ? null : GeneralUtil.getGlobalSettings().getBaseUrl() + first.getDownloadPath();
    }
}
