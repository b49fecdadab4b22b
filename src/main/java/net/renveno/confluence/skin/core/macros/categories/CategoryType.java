/*
 * Lists the kinds of menu entry; fromString maps a name case-insensitively, e.g. "page" to PAGE,
 * and returns null for null or unknown text.
 */
package net.renveno.confluence.skin.core.macros.categories;

public enum CategoryType {
     CATEGORY, SPACE, LINK, ROOT, PAGE, LANDINGPAGE, GROUP;
     
     public static CategoryType fromString(String text) {
        if (text != null) {
          for (CategoryType b : CategoryType.values()) {
            if (text.equalsIgnoreCase(b.name())) {
              return b;
            }
          }
        }
        return null;
    }
}
