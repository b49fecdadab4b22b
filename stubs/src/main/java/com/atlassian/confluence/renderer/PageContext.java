// Stand-in for the wiki server's API.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;

/**
 * The render context of a piece of content: the entity rendered (may be null) and its space.
 */
public class PageContext extends RenderContext {

    private final ContentEntityObject entity;
    private final String spaceKey;

    public PageContext() {
        this(null, null);
    }

    public PageContext(ContentEntityObject entity) {
        this(entity, entity instanceof AbstractPage ? ((AbstractPage) entity).getSpaceKey() : null);
    }

    public PageContext(ContentEntityObject entity, String spaceKey) {
        this.entity = entity;
        this.spaceKey = spaceKey;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getPageTitle() {
        return entity == null ? null : entity.getTitle();
    }
}
