// Stand-in for the wiki server's API.
package com.atlassian.confluence.content.render.xhtml.storage.macro;

/**
 * The id of a macro in the storage format (its ac:macro-id attribute).
 */
public class MacroId {

    private final String id;

    public MacroId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
