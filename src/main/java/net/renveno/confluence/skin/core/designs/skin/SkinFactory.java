/*
 * Maps a configured skin name to a new Skin instance on each call, passing the dark feature
 * manager on so that options read live features.
 */
package net.renveno.confluence.skin.core.designs.skin;

import com.atlassian.confluence.setup.settings.DarkFeaturesManager;

public class SkinFactory {

    /**
     * The string literals are compared to the key, so a null or unknown key falls through to
     * DefaultSkin and nothing throws.
     */
    public static Skin getSkin(String key, DarkFeaturesManager darkFeaturesManager) {

        if ("bernina".equals(key)) {
            return new BerninaSkin(darkFeaturesManager);
        } else if ("base5".equals(key)) {
            return new Base5Skin(darkFeaturesManager);
        } else if ("small".equals(key)) {
            return new SmallSkin(darkFeaturesManager);
        }

        /*
         * fall back to the default skin ("old")
         */
        return new DefaultSkin(darkFeaturesManager);
    }

}
