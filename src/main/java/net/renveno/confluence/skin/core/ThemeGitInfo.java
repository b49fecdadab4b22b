/*
 * Reads the build's git repository state once and caches both the state and its build version.
 */
package net.renveno.confluence.skin.core;

import ch.ixdenor.commons.git.GitFilenameAware;
import ch.ixdenor.commons.git.GitRepositoryState;

import java.io.IOException;

public class ThemeGitInfo implements GitFilenameAware {

    private GitRepositoryState gitRepositoryState;
    private String version;

    public GitRepositoryState getGitRepositoryState() {
        // An `IOException` leaves the field null, so the lookup is tried again on the next call.
        if (gitRepositoryState == null) {
            try {
                gitRepositoryState = GitRepositoryState.getGitRepositoryState(SkinCore.class, this);
            } catch (IOException ignored) { }
        }
        return gitRepositoryState;
    }

    public String getVersion() {
        if (version == null) {
            GitRepositoryState gitRepositoryState = getGitRepositoryState();
            if (gitRepositoryState != null) {
                this.version = gitRepositoryState.getBuildVersion();
            } else {
                // Unlike the state, a missing version is cached as "", so later calls never retry.
                this.version = "";
            }
        }
        return version;
    }

    @Override
    public String getGitPropertiesName() {
        // This instance is passed to `GitRepositoryState`, which can read this name through the
        // `GitFilenameAware` interface.
        return "net.renveno.confluence.skin.core";
    }

}
