// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

/** A page; pages form a tree below the space. */
public class Page extends AbstractPage {
    private Page parent;
    private final List<Page> children = new ArrayList<>();

    public Page(Space space, String title) {
        super(space, title);
    }

    @Override
    public String getType() {
        return "page";
    }

    @Override
    public String getUrlPath() {
        return "/display/" + encode(getSpaceKey()) + "/" + encode(getTitle());
    }

    public Page getParent() {
        return parent;
    }

    /** Moves the page below the new parent (null: top level). */
    public void setParent(Page parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public List<Page> getChildren() {
        return new ArrayList<>(children);
    }

    /** The pages above this one, the top one first. */
    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null; p = p.parent) {
            ancestors.add(0, p);
        }
        return ancestors;
    }
}
