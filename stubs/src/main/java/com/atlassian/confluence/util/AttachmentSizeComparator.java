// Stand-in for the wiki server's API.
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.Attachment;

import java.util.Comparator;

/**
 * Orders attachments by file size, smallest first.
 */
public class AttachmentSizeComparator implements Comparator<Attachment> {

    public int compare(Attachment a, Attachment b) {
        return Long.compare(a.getFileSize(), b.getFileSize());
    }
}
