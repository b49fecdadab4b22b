// Stand-in for the wiki server's API.
package com.atlassian.confluence.util;

import com.atlassian.confluence.pages.Attachment;

import java.util.Comparator;

/**
 * Orders attachments by file name, ignoring case.
 */
public class AttachmentNameComparator implements Comparator<Attachment> {

    public int compare(Attachment a, Attachment b) {
        return a.getFileName().compareToIgnoreCase(b.getFileName());
    }
}
