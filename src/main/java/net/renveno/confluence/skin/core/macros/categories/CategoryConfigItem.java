/*
 * Serializable bean holding one menu node's settings as strings plus a CategoryType, with no logic
 * beyond getters and setters. Each no-argument construction draws a new id from
 * ThemeUtils.generateUniqueId, which setId can replace.
 */
package net.renveno.confluence.skin.core.macros.categories;

import java.io.Serializable;

import net.renveno.confluence.skin.core.util.ThemeUtils;

/**
 * The stored data of a menu node; CategoryItem wraps it. A new item gets a fresh unique id.
 */
public class CategoryConfigItem implements Serializable {

    /**
     * Starts as a generated value. setId replaces it without checking for uniqueness or null.
     */
    private String id;
    private CategoryType type;
    private String displayValue;
    private String localeString;
    private String value;
    private String target;
    private String description;
    @Deprecated
    private String content;
    private String menuIdent;
    /**
     * Comma-separated group names; blank means no restriction.
     */
    private String restrictedGroups;

    /**
     * Java serialization does not run this constructor when reading a Serializable object, so a
     * restored item keeps its stored id. Code that builds an item through this constructor and
     * then calls setId replaces the generated one.
     */
    public CategoryConfigItem() {
        this.id = ThemeUtils.generateUniqueId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CategoryType getType() {
        return type;
    }

    public void setType(CategoryType type) {
        this.type = type;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getLocaleString() {
        return localeString;
    }

    public void setLocaleString(String localeString) {
        this.localeString = localeString;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Deprecated
    public String getContent() {
        return content;
    }

    @Deprecated
    public void setContent(String content) {
        this.content = content;
    }

    public String getMenuIdent() {
        return menuIdent;
    }

    public void setMenuIdent(String menuIdent) {
        this.menuIdent = menuIdent;
    }

    public String getRestrictedGroups() {
        return restrictedGroups;
    }

    public void setRestrictedGroups(String restrictedGroups) {
        this.restrictedGroups = restrictedGroups;
    }
}
