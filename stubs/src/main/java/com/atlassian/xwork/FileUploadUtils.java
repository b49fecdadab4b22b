// Stand-in for the wiki server's API.
package com.atlassian.xwork;

import com.atlassian.core.filters.ServletContextThreadLocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/** Reads files uploaded with the current (multipart) request. */
public class FileUploadUtils {

    /**
     * The one file uploaded with the current request, copied to a temporary file; null when the
     * request carries none. More than one file is an error.
     */
    public static UploadedFile getSingleUploadedFile() throws IOException, ServletException {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        UploadedFile result = null;
        if (request != null && request.getContentType() != null && request.getContentType().startsWith("multipart/")) {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null) {
                    continue;
                }
                if (result != null) {
                    throw new IOException("More than one file was uploaded");
                }
                File file = File.createTempFile("upload-", ".tmp");
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                result = new UploadedFile(file, part.getSubmittedFileName(), part.getContentType());
            }
        }
        return result;
    }

    /** An uploaded file on disk with the name and content type the client sent. */
    public static class UploadedFile {

        private final File file;
        private final String fileName;
        private final String contentType;

        public UploadedFile(File file, String fileName, String contentType) {
            this.file = file;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
