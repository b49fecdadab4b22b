// Stand-in for the wiki server's API.
package com.atlassian.confluence.plugins.createcontent.api.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;

/** Published when a page was created from a blueprint. */
public class BlueprintPageCreateEvent extends ConfluenceEvent {
    private final ContentBlueprint blueprint;
    private final Page page;

    public BlueprintPageCreateEvent(Object source, ContentBlueprint blueprint, Page page) {
        super(source);
        this.blueprint = blueprint;
        this.page = page;
    }

    public ContentBlueprint getBlueprint() {
        return blueprint;
    }

    public Page getPage() {
        return page;
    }

    public ContentEntityObject getContent() {
        return page;
    }
}
