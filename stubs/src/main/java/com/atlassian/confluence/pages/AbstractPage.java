// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

/** A page or blog post of a space. */
public abstract class AbstractPage extends ContentEntityObject {
    private final Space space;
    private final List<Comment> comments = new ArrayList<>();

    protected AbstractPage(Space space, String title) {
        this.space = space;
        setTitle(title);
    }

    public Space getSpace() {
        return space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public List<Comment> getComments() {
        return new ArrayList<>(comments);
    }

    public void addComment(Comment comment) {
        comments.add(comment);
    }
}
