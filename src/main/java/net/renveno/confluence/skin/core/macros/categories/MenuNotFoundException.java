/*
 * Checked exception that only passes an optional message on to Exception.
 */
package net.renveno.confluence.skin.core.macros.categories;

public class MenuNotFoundException extends Exception {

    public MenuNotFoundException() {
        super();
    }

    public MenuNotFoundException(String msg) {
        super(msg);
    }

}
