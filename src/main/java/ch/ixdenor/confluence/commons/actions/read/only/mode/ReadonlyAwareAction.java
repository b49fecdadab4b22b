package ch.ixdenor.confluence.commons.actions.read.only.mode;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.confluence.core.ConfluenceActionSupport;

/**
 * Base of the actions that must not change anything while the server is in read-only mode.
 */
public abstract class ReadonlyAwareAction extends ConfluenceActionSupport {

    private AccessModeCompatService accessModeCompatService;

    /**
     * True while the server is in read-only access mode.
     */
    public boolean isReadOnlyModeEnabled() {
        return accessModeCompatService.isReadOnlyAccessModeEnabled();
    }

    public void setAccessModeCompatService(AccessModeCompatService accessModeCompatService) {
        this.accessModeCompatService = accessModeCompatService;
    }
}
