package ch.ixdenor.commons.git;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The git properties of a build: version and short commit id.
 */
public class GitRepositoryState {

    public static final String FILE_SUFFIX = "-git.properties";

    private final String buildVersion;
    private final String commitIdAbbrev;

    private GitRepositoryState(Properties properties) {
        this.buildVersion = properties.getProperty("git.build.version");
        this.commitIdAbbrev = properties.getProperty("git.commit.id.abbrev");
    }

    /**
     * Reads "&lt;name&gt;-git.properties" from the classpath root of the anchor's classloader.
     *
     * @throws IOException if the file is missing or cannot be read
     */
    public static GitRepositoryState getGitRepositoryState(Class<?> anchor, GitFilenameAware gitFilenameAware) throws IOException {
        String resource = gitFilenameAware.getGitPropertiesName() + FILE_SUFFIX;
        ClassLoader classLoader = anchor.getClassLoader() != null ? anchor.getClassLoader() : ClassLoader.getSystemClassLoader();
        InputStream in = classLoader.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource);
        }
        Properties properties = new Properties();
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return new GitRepositoryState(properties);
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public String getCommitIdAbbrev() {
        return commitIdAbbrev;
    }
}
