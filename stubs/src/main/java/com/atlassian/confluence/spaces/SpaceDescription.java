// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

/** The space's own content object (its description; space-wide attachments hang on it). */
public class SpaceDescription extends ContentEntityObject {
    private final Space space;

    public SpaceDescription(Space space) {
        this.space = space;
        setCreator(space.getCreator());
    }

    public Space getSpace() {
        return space;
    }

    @Override
    public String getTitle() {
        return space.getName();
    }

    @Override
    public String getType() {
        return "spacedescription";
    }

    @Override
    public String getUrlPath() {
        return space.getUrlPath();
    }
}
