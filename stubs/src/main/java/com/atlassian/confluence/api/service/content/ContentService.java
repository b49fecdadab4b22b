// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.Optional;

/**
 * Finds current content by id that the current user may view.
 */
public class ContentService {

    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public ContentService(PageManager pageManager, PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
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

        /** The current content of the id, if any and the current user may view it. */
        public Optional<Content> fetch() {
            ContentEntityObject content = id == null ? null : pageManager.getById(id.asLong());
            return content == null || !content.isCurrent()
                    || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content) ? Optional.<Content>empty()
                    : Optional.of(new Content(content.getContentId()));
        }
    }
}
