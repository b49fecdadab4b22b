package ch.ixdenor.commons.git;

/**
 * Names the git properties of a build: GitRepositoryState reads "&lt;name&gt;-git.properties".
 */
public interface GitFilenameAware {

    String getGitPropertiesName();
}
