/*
 * Turns a macro's content reference into a page through the page manager, trying a numeric id
 * first and a space key and title second. Absolute URLs are built from the global base URL.
 */
package net.renveno.confluence.skin.core.service.content;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContentServiceImpl implements ContentService {

    private final PageManager pageManager;

    @Autowired
    public ContentServiceImpl(@ComponentImport PageManager pageManager) {
        this.pageManager = pageManager;
    }

    @Override
    public Optional<AbstractPage> getContent(String contentLink, RenderContext renderContext) {
        String link = StringUtils.trimToEmpty(contentLink);
        // A null, empty or whitespace-only reference gives an empty result.
        if (link.isEmpty()) {
            return Optional.empty();
        }
        // An all-digit reference is taken as an id, for example "123456". A digit string beyond
        // the long range makes parseLong throw.
        if (StringUtils.isNumeric(link)) {
            return Optional.ofNullable(pageManager.getAbstractPage(Long.parseLong(link)));
        }
        // Only a PageContext supplies a default space; any other render context needs an explicit
        // key in the link.
        String spaceKey = renderContext instanceof PageContext ? ((PageContext) renderContext).getSpaceKey() : null;
        String title = link;
        int colon = link.indexOf(':');
        // Splits at the first colon, unless it is the first character. "DOC:Home" gives space DOC
        // and title Home, "DOC:A:B" gives title A:B, and ":Home" stays a title.
        if (colon > 0) {
            spaceKey = link.substring(0, colon).trim();
            title = link.substring(colon + 1).trim();
        }
        // With no space key from either the link or the context, there is nothing to look up.
        return spaceKey == null ? Optional.empty() : Optional.ofNullable(pageManager.getPage(spaceKey, title));
    }

    @Override
    public Optional<String> getContentUrl(Optional<AbstractPage> content) {
        // An empty input stays empty. Otherwise the result is the base URL followed by the page's
        // URL path.
        return content.map(page -> GeneralUtil.getGlobalSettings().getBaseUrl() + page.getUrlPath());
    }
}
