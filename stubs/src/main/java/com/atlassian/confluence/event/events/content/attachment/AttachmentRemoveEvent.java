// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.Attachment;

public class AttachmentRemoveEvent extends ConfluenceEvent {
    private final Attachment attachment;

    public AttachmentRemoveEvent(Object source, Attachment attachment) {
        super(source);
        this.attachment = attachment;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}
