package net.renveno.confluence.skin.core.macros.categories;

import java.io.Serializable;

/**
 * A menu of the menu configuration. The default header menu has the id "".
 */
public class Menu implements Serializable {

    private String id;
    private String title;
    private Boolean systemMenu = Boolean.FALSE;

    public Menu() {
        this("");
    }

    public Menu(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Never null; a value missing in stored data counts as false.
     */
    public Boolean getSystemMenu() {
        return systemMenu != null ? systemMenu : Boolean.FALSE;
    }

    public void setSystemMenu(Boolean systemMenu) {
        this.systemMenu = systemMenu;
    }
}
