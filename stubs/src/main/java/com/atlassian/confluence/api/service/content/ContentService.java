// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;

import java.util.Optional;

/**
 * Finds current content by id.
 */
public class ContentService {

    private final PageManager pageManager;

    public ContentService(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public Finder find(Expansion... expansions) {
        return new Finder();
    }

    /** A lookup being set up. */
    public class Finder {

        private ContentId id;

        public Finder withId(ContentId contentId) {
            this.id = contentId;
            return this;
        }

        /** The current content of the id, if any. */
        public Optional<Content> fetch() {
            ContentEntityObject content = id == null ? null : pageManager.getById(id.asLong());
            return content == null || !content.isCurrent() ? Optional.<Content>empty()
                    : Optional.of(new Content(content.getContentId()));
        }
    }
}
