// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** A piece of content: title, body in storage format, authorship, labels and attachments. */
public abstract class ContentEntityObject implements Searchable {
    private static final AtomicLong IDS = new AtomicLong(65536);
    /** The last time given out: content made one after another gets times one after another. */
    private static final AtomicLong CLOCK = new AtomicLong();

    private final long id = IDS.incrementAndGet();
    private String title;
    private String bodyAsString = "";
    private ConfluenceUser creator;
    private Date creationDate = now();
    private Date lastModificationDate = creationDate;
    private int version = 1;
    private String contentStatus = "current";
    private final List<Label> labels = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();

    /** "page", "blogpost", "comment", "attachment", ... */
    public abstract String getType();

    /** The path below the base URL where the content is shown. */
    public abstract String getUrlPath();

    public long getId() {
        return id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return getTitle();
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public int getVersion() {
        return version;
    }

    private static Date now() {
        return new Date(CLOCK.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
    }

    /** Records a new version made now. */
    public void markModified() {
        version++;
        lastModificationDate = now();
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public boolean isCurrent() {
        return "current".equals(contentStatus);
    }

    public boolean isDeleted() {
        return "deleted".equals(contentStatus);
    }

    public List<Label> getLabels() {
        return new ArrayList<>(labels);
    }

    /** The global labels and the personal labels owned by the user. */
    public List<Label> getLabelsForDisplay(User user) {
        List<Label> visible = new ArrayList<>();
        for (Label label : labels) {
            if (label.getOwner() == null || label.getOwner() == user) {
                visible.add(label);
            }
        }
        return visible;
    }

    public void addLabel(Label label) {
        if (!labels.contains(label)) {
            labels.add(label);
        }
    }

    /** A new list with the latest version of each attachment. */
    public List<Attachment> getLatestVersionsOfAttachments() {
        return new ArrayList<>(attachments);
    }

    /** A new list of the content's attachments (latest versions). */
    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public Attachment getAttachmentNamed(String fileName) {
        for (Attachment attachment : attachments) {
            if (attachment.getFileName().equals(fileName)) {
                return attachment;
            }
        }
        return null;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public void removeAttachment(Attachment attachment) {
        attachments.remove(attachment);
    }

    /** Encodes one part of a URL path (spaces as +, as the wiki's pretty URLs have them). */
    protected static String encode(String part) {
        try {
            return URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getType() + " " + id + " " + title;
    }
}
