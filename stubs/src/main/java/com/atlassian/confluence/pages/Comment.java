// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/** A comment on a page or blog post. */
public class Comment extends ContentEntityObject {
    private final ContentEntityObject container;

    public Comment(ContentEntityObject container, String body) {
        this.container = container;
        setTitle("Re: " + container.getTitle());
        setBodyAsString(body);
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    @Override
    public String getType() {
        return "comment";
    }

    @Override
    public String getUrlPath() {
        String path = container.getUrlPath();
        return path + (path.contains("?") ? "&" : "?") + "focusedCommentId=" + getId() + "#comment-" + getId();
    }
}
