// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import com.atlassian.xwork.FileUploadUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** An uploaded file to be stored as an attachment. */
public class UploadedResource implements AttachmentResource {
    private final FileUploadUtils.UploadedFile file;
    private final String comment;
    private final boolean minorEdit;

    public UploadedResource(FileUploadUtils.UploadedFile file, String comment, boolean minorEdit) {
        this.file = file;
        this.comment = comment;
        this.minorEdit = minorEdit;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file.getFile());
    }

    @Override
    public String getFilename() {
        return file.getFileName();
    }

    @Override
    public String getContentType() {
        return file.getContentType();
    }

    @Override
    public long getContentLength() {
        return file.getFile().length();
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public boolean isMinorEdit() {
        return minorEdit;
    }
}
