/*
 * Fallback skin, with the key "skin-old", that the factory returns for any unmatched key. It puts
 * breadcrumbs in the header and never moves the secondary header menu into a dropdown.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;

public class DefaultSkin extends AbstractSkin {

    public DefaultSkin(DarkFeaturesManager darkFeaturesManager) {
        super("old", darkFeaturesManager);
    }

    @Override
    public Boolean hasBreadCrumbsInHeader() {
        return true;
    }

    @Override
    public Boolean hasBreadCrumbsInPageHeader() {
        return false;
    }

    /**
     * A fixed false that overrides the base HEADER_DROPDOWN_ENABLED check, so that dark feature
     * has no effect here.
     */
    @Override
    public Boolean hasMenuPartOfSecondaryHeaderInDropdown() {
        return false;
    }
}
