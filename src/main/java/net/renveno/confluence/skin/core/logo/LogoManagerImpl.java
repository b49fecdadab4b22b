/*
 * Builds Logo values for spaces and users, each URL prefixed with the server's base URL from the
 * global settings. A space logo falls back first to the global logo attachment, then to the
 * server's own logo, and both fallbacks are marked as default. A user avatar is returned only when
 * the viewer holds view permission on that user.
 */
package net.renveno.confluence.skin.core.logo;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogoManagerImpl implements LogoManager {

    /**
     * File name of the logo attachment of a space description or of the global description.
     */
    public static final String LOGO_FILE_NAME = "logo";

    /**
     * The server's own logo, shown when no global logo was uploaded.
     */
    public static final String DEFAULT_LOGO_PATH = "/images/logo/confluence-logo.png";

    private final SpaceManager spaceManager;
    private final SettingsManager settingsManager;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;

    @Autowired
    public LogoManagerImpl(@ComponentImport SpaceManager spaceManager, @ComponentImport SettingsManager settingsManager,
                           @ComponentImport UserAccessor userAccessor, @ComponentImport PermissionManager permissionManager) {
        this.spaceManager = spaceManager;
        this.settingsManager = settingsManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }

    @Override
    public Logo getSpaceLogo(String spaceKey) {
        Space space = spaceKey == null ? null : spaceManager.getSpace(spaceKey);
        if (space == null) {
            return null;
        }
        // A space without a description has no logo of its own and goes to the fallbacks below.
        Attachment logo = space.getDescription() == null ? null : space.getDescription().getAttachmentNamed(LOGO_FILE_NAME);
        if (logo != null) {
            return new Logo(getBaseUrl() + logo.getDownloadPath(), space.getName(), Logo.TYPE_SPACE, false);
        }
        // Fallback order is the global description's "logo" attachment, else DEFAULT_LOGO_PATH.
        // Both keep the space's name as the title.
        Attachment globalLogo = settingsManager.getGlobalDescription().getAttachmentNamed(LOGO_FILE_NAME);
        String path = globalLogo != null ? globalLogo.getDownloadPath() : DEFAULT_LOGO_PATH;
        return new Logo(getBaseUrl() + path, space.getName(), Logo.TYPE_SPACE, true);
    }

    @Override
    public Logo getUserLogo(ConfluenceUser user, ConfluenceUser viewer) {
        // A null user and a viewer without view permission both give null, so callers cannot tell
        // them apart.
        if (user == null || !permissionManager.hasPermission(viewer, Permission.VIEW, user)) {
            return null;
        }
        ProfilePictureInfo picture = userAccessor.getUserProfilePicture(user);
        // The default flag is passed through from the profile picture info, not decided here.
        return new Logo(getBaseUrl() + picture.getDownloadPath(), user.getFullName(), Logo.TYPE_USER, picture.isDefault());
    }

    @Override
    public Logo getUserLogo(String username, ConfluenceUser viewer) {
        // A name the accessor resolves to null reaches the overload above and returns null there.
        return username == null ? null : getUserLogo(userAccessor.getUserByName(username), viewer);
    }

    private String getBaseUrl() {
        return settingsManager.getGlobalSettings().getBaseUrl();
    }
}
