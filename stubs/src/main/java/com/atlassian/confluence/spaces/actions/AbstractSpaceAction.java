// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.Map;

/** Base of actions on the space whose key is the request parameter "key". */
public abstract class AbstractSpaceAction extends ConfluenceActionSupport implements SpaceAware {

    protected Space space;
    protected SpaceManager spaceManager;
    private String key;

    public void setKey(String key) {
        this.key = key;
        this.space = spaceManager != null && key != null ? spaceManager.getSpace(key) : null;
    }

    public String getSpaceKey() {
        return getSpace() != null ? getSpace().getKey() : key;
    }

    public Space getSpace() {
        if (space == null && key != null && spaceManager != null) {
            space = spaceManager.getSpace(key);
        }
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
        this.key = space != null ? space.getKey() : null;
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    /** Without a (required) space, no; else the user must be allowed to view the space when required. */
    @Override
    public boolean isPermitted() {
        if (getSpace() == null) {
            return !isSpaceRequired();
        }
        return !isViewPermissionRequired() || spacePermissionManager.hasPermission("VIEWSPACE", getSpace(), getAuthenticatedUser());
    }

    @Override
    public WebInterfaceContext getWebInterfaceContext() {
        Map<String, Object> context = super.getWebInterfaceContext().toMap();
        context.put("space", getSpace());
        return new WebInterfaceContext(context);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
}
