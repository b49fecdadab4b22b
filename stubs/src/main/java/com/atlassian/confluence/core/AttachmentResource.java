// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import java.io.IOException;
import java.io.InputStream;

/** A file to be stored as an attachment. */
public interface AttachmentResource {
    InputStream getInputStream() throws IOException;

    String getFilename();

    String getContentType();

    long getContentLength();

    String getComment();

    boolean isMinorEdit();
}
