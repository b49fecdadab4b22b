// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Stores uploaded files as attachments. */
public class FileUploadManager {
    private final AttachmentManager attachmentManager;

    public FileUploadManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void storeResource(AttachmentResource resource, ContentEntityObject content) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = resource.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        attachmentManager.saveAttachment(content, resource.getFilename(), data.toByteArray(),
                resource.getContentType(), resource.getComment());
    }
}
