/*
 * Compact skin chosen by the factory key "small", though its own key is "skin-none". It puts
 * breadcrumbs in the header and uses the "normal" panel box class.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;

public class SmallSkin extends AbstractSkin {

    public SmallSkin(DarkFeaturesManager darkFeaturesManager) {
        super("none", darkFeaturesManager);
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
     * Overrides the base "flat" class name.
     */
    @Override
    public String getTitledPanelBoxClassname() {
        return "normal";
    }
}
