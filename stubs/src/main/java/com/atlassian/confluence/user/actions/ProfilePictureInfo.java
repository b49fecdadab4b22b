// Stand-in for the wiki server's API.
package com.atlassian.confluence.user.actions;

/** Where a user's profile picture is downloaded from. */
public class ProfilePictureInfo {
    private final String downloadPath;
    private final boolean isDefault;

    public ProfilePictureInfo(String downloadPath, boolean isDefault) {
        this.downloadPath = downloadPath;
        this.isDefault = isDefault;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    /** Whether it is the server's picture for users who uploaded none. */
    public boolean isDefault() {
        return isDefault;
    }
}
