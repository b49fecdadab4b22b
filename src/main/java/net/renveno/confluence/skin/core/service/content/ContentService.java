package net.renveno.confluence.skin.core.service.content;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;

import java.util.Optional;

/**
 * Resolves the content references of macro parameters.
 */
public interface ContentService {

    /**
     * The page or blog post of a reference: its id, "SPACEKEY:Page title" or "Page title" (in
     * the space of the render context). Empty when nothing matches.
     */
    Optional<AbstractPage> getContent(String contentLink, RenderContext renderContext);

    /**
     * The absolute URL of the content, empty without content.
     */
    Optional<String> getContentUrl(Optional<AbstractPage> content);

}
