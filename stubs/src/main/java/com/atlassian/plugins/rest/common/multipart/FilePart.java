// Stand-in for the wiki server's API.
package com.atlassian.plugins.rest.common.multipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** One file of a multipart request. */
public class FilePart {

    private final String name;
    private final String contentType;
    private final byte[] content;

    public FilePart(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    /** The file name the client sent. */
    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public void write(File file) throws IOException {
        Files.copy(getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
