/*
 * Copies a Menu's id, title and system flag once, at construction, so later changes to the menu do
 * not show here.
 */
package net.renveno.confluence.skin.core.models;

import javax.xml.bind.annotation.XmlAttribute;

import net.renveno.confluence.skin.core.macros.categories.Menu;

/**
 * A menu as JSON.
 */
public class MenuItem {
    @XmlAttribute
    private final String id;
    @XmlAttribute
    private final String title;
    @XmlAttribute
    private final boolean systemMenu;

    public MenuItem(Menu menu) {
        this.id = menu.getId();
        this.title = menu.getTitle();
        // Menu.getSystemMenu maps a missing value to false, so the unboxing here always has a
        // value.
        this.systemMenu = menu.getSystemMenu();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSystemMenu() {
        return systemMenu;
    }
}
