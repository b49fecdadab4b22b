// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentManager {
    private final EventPublisher eventPublisher;
    private final Map<Long, Attachment> attachments = new HashMap<>();

    public AttachmentManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public Attachment getAttachment(long id) {
        return attachments.get(id);
    }

    /** A new list with the latest version of each of the content's attachments. */
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return content == null ? new ArrayList<>() : content.getLatestVersionsOfAttachments();
    }

    /** Attaches the file to the content as the current user; an existing file name gets a new version. */
    public Attachment saveAttachment(ContentEntityObject content, String fileName, byte[] data, String contentType,
            String comment) {
        Attachment attachment = content.getAttachmentNamed(fileName);
        if (attachment != null) {
            attachment.setNewVersion(contentType, data, comment);
            return attachment;
        }
        attachment = new Attachment(content, fileName, contentType, data, comment);
        attachment.setCreator(AuthenticatedUserThreadLocal.get());
        content.addAttachment(attachment);
        attachments.put(attachment.getId(), attachment);
        return attachment;
    }

    /** Removes the attachment and tells the listeners. */
    public void removeAttachmentFromServer(Attachment attachment) {
        if (remove(attachment)) {
            eventPublisher.publish(new AttachmentRemoveEvent(this, attachment));
        }
    }

    /** Removes the attachment without publishing an event. */
    public void removeAttachmentWithoutNotifications(Attachment attachment) {
        remove(attachment);
    }

    private boolean remove(Attachment attachment) {
        attachment.getContainer().removeAttachment(attachment);
        attachment.setContentStatus("deleted");
        return attachments.remove(attachment.getId()) != null;
    }
}
