package net.renveno.confluence.skin.core.logo;

/**
 * A logo as the templates show it: a space logo or a user's avatar.
 */
public class Logo {

    public static final int TYPE_SPACE = 1;
    public static final int TYPE_USER = 2;

    private final String url;
    private final String title;
    private final int type;
    private final boolean isDefault;

    public Logo(String url, String title, int type, boolean isDefault) {
        this.url = url;
        this.title = title;
        this.type = type;
        this.isDefault = isDefault;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    /**
     * True for the global logo shown for a space without one, and for a user's default avatar.
     */
    public boolean isDefault() {
        return isDefault;
    }
}
