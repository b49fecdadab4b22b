/*
 * Checked exception, with an optional message, for a design that cannot be found.
 */
package net.renveno.confluence.skin.core.designs;

/**
 * Design was not found
 */
public class DesignNotFoundException extends Exception {

	public DesignNotFoundException() {
		super();
	}

	public DesignNotFoundException(String msg) {
		super(msg);
	}	

}
