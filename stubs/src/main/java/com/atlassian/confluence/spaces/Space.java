// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.concurrent.atomic.AtomicLong;

/** A space; a personal space has a key starting with "~". */
public class Space {
    private static final AtomicLong IDS = new AtomicLong(32768);

    /**
     * This stub numbers spaces from an in-memory counter that restarts with each run, unlike the
     * server, where the database assigns space ids.
     */
    private final long id = IDS.incrementAndGet();
    private final String key;
    private String name;
    private final ConfluenceUser creator;
    private final SpaceDescription description;
    private Page homePage;

    public Space(String key, String name, ConfluenceUser creator) {
        this.key = key;
        this.name = name;
        this.creator = creator;
        this.description = new SpaceDescription(this);
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayTitle() {
        return name;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public SpaceDescription getDescription() {
        return description;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }

    public boolean isPersonal() {
        return key.startsWith("~");
    }

    public String getUrlPath() {
        return "/display/" + key;
    }

    @Override
    public String toString() {
        return key;
    }
}
