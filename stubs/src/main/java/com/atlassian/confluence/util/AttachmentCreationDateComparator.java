// Stand-in for the wiki server's API.
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.Attachment;

import java.util.Comparator;

/**
 * Orders attachments by creation date, oldest first.
 */
public class AttachmentCreationDateComparator implements Comparator<Attachment> {

    public int compare(Attachment a, Attachment b) {
        return a.getCreationDate().compareTo(b.getCreationDate());
    }
}
