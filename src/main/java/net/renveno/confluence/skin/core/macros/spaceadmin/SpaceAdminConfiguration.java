/*
 * Serializable holder that maps each space key to a comma-separated string of manager user names.
 * The constructor starts with an empty map, so getSpaceAdmins returns null only after
 * setSpaceAdmins(null).
 */
package net.renveno.confluence.skin.core.macros.spaceadmin;

import java.io.Serializable;
import java.util.HashMap;

public class SpaceAdminConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> spaceAdmins;

    public SpaceAdminConfiguration() {
		this.spaceAdmins = new HashMap<String, String>();
	}

	public HashMap<String, String> getSpaceAdmins() {
		return spaceAdmins;
	}

	public void setSpaceAdmins(HashMap<String, String> spaceAdmins) {
		this.spaceAdmins = spaceAdmins;
	}

}
