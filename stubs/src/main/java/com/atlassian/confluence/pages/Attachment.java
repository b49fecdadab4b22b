// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import org.codehaus.jackson.annotate.JsonIgnore;

/** A file attached to a content object; re-uploading the same file name makes a new version. */
public class Attachment extends ContentEntityObject {
    private final ContentEntityObject container;
    private String mediaType;
    private byte[] data;
    private String comment;

    public Attachment(ContentEntityObject container, String fileName, String mediaType, byte[] data, String comment) {
        this.container = container;
        setTitle(fileName);
        this.mediaType = mediaType;
        this.data = data;
        this.comment = comment;
    }

    /** Replaces the file with a new version. */
    public void setNewVersion(String mediaType, byte[] data, String comment) {
        this.mediaType = mediaType;
        this.data = data;
        this.comment = comment;
        markModified();
    }

    @JsonIgnore
    public ContentEntityObject getContainer() {
        return container;
    }

    public String getFileName() {
        return getTitle();
    }

    public String getMediaType() {
        return mediaType;
    }

    public long getFileSize() {
        return data.length;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public String getType() {
        return "attachment";
    }

    public String getDownloadPath() {
        return "/download/attachments/" + container.getId() + "/" + encode(getFileName()).replace("+", "%20")
                + "?version=" + getVersion() + "&modificationDate=" + getLastModificationDate().getTime() + "&api=v2";
    }

    @Override
    public String getUrlPath() {
        return getDownloadPath();
    }
}
