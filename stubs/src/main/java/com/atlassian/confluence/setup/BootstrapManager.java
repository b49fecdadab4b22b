// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** How the server was installed; its build number and home directory. */
public class BootstrapManager {
    private String buildNumber = "8804";
    private File sharedHome;

    /** The server's home directory (a new temporary directory for each stand-in server). */
    public synchronized File getSharedHome() {
        if (sharedHome == null) {
            try {
                sharedHome = Files.createTempDirectory("wiki-home").toFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sharedHome;
    }

    public String getBuildNumber() {
        return buildNumber;
    }
}
