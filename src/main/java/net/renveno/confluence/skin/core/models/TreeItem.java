/*
 * Snapshot of a CategoryItem taken at construction, with its fields written as JAXB attributes.
 * The configuration and user serve only to check for visible children, a check that runs once for
 * each item built.
 */
package net.renveno.confluence.skin.core.models;

import com.atlassian.user.User;

import javax.xml.bind.annotation.XmlAttribute;

import net.renveno.confluence.skin.core.macros.categories.CategoryItem;
import net.renveno.confluence.skin.core.macros.categories.MenuConfigSettings;

/**
 * A menu node as JSON. Its children are not included: "hasChildren" tells whether the user may see
 * any, so a client can load them by the node's id.
 */
public class TreeItem {
    @XmlAttribute
    private final String id;
    @XmlAttribute
    private final String title;
    @XmlAttribute
    private final String url;
    @XmlAttribute
    private final String icon;
    @XmlAttribute
    private final String target;
    @XmlAttribute
    private final String description;
    @XmlAttribute
    private final String type;
    @XmlAttribute
    private final boolean hasChildren;

    public TreeItem(MenuConfigSettings config, CategoryItem item, User user) {
        this.id = item.getId();
        this.title = item.getDisplayValue();
        this.url = item.getUrl();
        this.icon = item.getIcon();
        this.target = item.getTarget();
        this.description = item.getDescription();
        // The enum constant's name, or null when the item has no type.
        this.type = item.getType() == null ? null : item.getType().name();
        // The child list is built for this user only to test whether it is empty; the children
        // themselves are not kept.
        this.hasChildren = !item.getChilds(config, user).isEmpty();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getTarget() {
        return target;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public boolean getHasChildren() {
        return hasChildren;
    }
}
