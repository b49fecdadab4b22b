// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.contentnames;

/**
 * One hit of the name search: content (id, title, space, type "page"/"blogpost") or a user
 * (preview key = username, type "userinfo").
 */
public class SearchResult {

    private final long id;
    private final String name;
    private final String spaceKey;
    private final String spaceName;
    private final String contentType;
    private final String previewKey;

    public SearchResult(long id, String name, String spaceKey, String spaceName, String contentType, String previewKey) {
        this.id = id;
        this.name = name;
        this.spaceKey = spaceKey;
        this.spaceName = spaceName;
        this.contentType = contentType;
        this.previewKey = previewKey;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getPreviewKey() {
        return previewKey;
    }
}
