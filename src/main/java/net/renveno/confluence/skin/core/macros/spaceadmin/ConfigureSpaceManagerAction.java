/*
 * Form action for viewing and editing the managers of each space; SpaceAdminManager stores them as
 * a comma-separated string of user names under each space key. Request parameters fill spaceKey,
 * previousSpaceKey and userNames. validate trims the names, drops the unknown ones, and requires a
 * non-blank list and an existing space. The save and remove methods then write through
 * SpaceAdminManager, which also backs every getter that reads the stored lists. getBean exposes a
 * small map as the response body.
 */
package net.renveno.confluence.skin.core.macros.spaceadmin;

import ch.ixdenor.confluence.commons.actions.read.only.mode.ReadonlyAwareAction;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class ConfigureSpaceManagerAction extends ReadonlyAwareAction implements Beanable {
	
	/**
	 * Gets "result" set to "ok" only when a save or a remove succeeds, and stays empty otherwise.
	 */
	private final HashMap<String, String> jsonResult = new HashMap<String, String>();
	
	private SpaceManager spaceManager;
	private SpaceAdminManager spaceAdminManager;
	
	/**
	 * The key that the form was loaded with, so the save can tell when an entry has moved to
	 * another space.
	 */
	private String previousSpaceKey;
	private String spaceKey;
	private String userNames;

	public String configure() throws Exception {
		return super.execute();
	}
	
	/**
	 * load the configured space manager users of the space
	 */
	public String updateSpaceManager() {
		if(StringUtils.isNotBlank(spaceKey)) {
			// userNames becomes null when the space has no entry.
			userNames = spaceAdminManager.getConfig().getSpaceAdmins().get(spaceKey);
		}

		return "success";
	}
	
	/**
	 * save space manager accounts
	 */
	@RequireSecurityToken(true)
	public String doUpdateSpaceManager() {

		// If "A" is edited and its key is changed to "B", A's entry is removed so the list is not
		// kept under both keys. When both keys are equal, including both null, nothing is removed.
		if(!StringUtils.equals(spaceKey, previousSpaceKey)) {
			spaceAdminManager.removeSpaceManagerUserNames(previousSpaceKey);
		}

		// save the config
		spaceAdminManager.setSpaceManagerUserNames(spaceKey, userNames);
		jsonResult.put("result", "ok");

		return "success";
	}
	
	/**
	 * removes space manager accounts from a space
	 */
	@RequireSecurityToken(true)
	public String doRemoveSpaceManager() {
		// A blank key gives "error" and leaves the stored map unchanged.
		if(StringUtils.isNotBlank(spaceKey)) {
			spaceAdminManager.removeSpaceManagerUserNames(spaceKey);
			jsonResult.put("result", "ok");
			return "success";
		} else {
			return "error";
		}
	}
	
	@Override
	public void validate() {
		super.validate();

		if(StringUtils.isNotBlank(userNames)) {
			// For example, "alice, bob ,x" with x unknown gives one field error for x, and
			// userNames becomes "alice,bob".
			String[] userNamesArray = userNames.split(",");
			List<String> spaceManagers = new ArrayList<String>();
			for (String username : userNamesArray) {

				// trim the spaces to be save
				username = username.trim();

				if(userAccessor.getUser(username) == null) {
					addFieldError("userNames", getText("error.user.not.found") + ": " + username);
				} else {
					spaceManagers.add(username);
				}
			}

			userNames = Joiner.on(",").join(spaceManagers);
		}
		
		// This check also catches a list in which every name was unknown, because the join above
		// then gives "".
		if(StringUtils.isBlank(userNames)) {
			addFieldError("userNames", getText("bv.spacemanagers.error.usernames"));
		}

		if(StringUtils.isBlank(spaceKey)) {
			addFieldError("spaceKey", getText("bv.spacemanagers.error.space.blank"));
		} else {
			if(spaceManager.getSpace(spaceKey) == null) {
				addFieldError("spaceKey", getText("bv.spacemanagers.error.space.notexists"));
			}
		}
	}

	@ParameterSafe
	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public Object getBean() {
		return jsonResult;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	@ParameterSafe
	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getPreviousSpaceKey() {
		return previousSpaceKey;
	}

	@ParameterSafe
	public void setPreviousSpaceKey(String previousSpaceKey) {
		this.previousSpaceKey = previousSpaceKey;
	}

	public String getUserNames() {
		return userNames;
	}

	@ParameterSafe
	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}

	public HashMap<String, String> getSpaceAdmins() {
		return spaceAdminManager.getConfig().getSpaceAdmins();
	}

	/**
	 * Spaces that no longer exist sort first, and the others sort by space name ignoring case
	 * rather than by key. Spaces of equal names, and spaces that no longer exist, sort by key.
	 */
	public TreeMap<String, String> getSpaceAdminsSortedBySpace() {
		TreeMap<String, String> sortedSpaceAdmins = new TreeMap<String, String>(new Comparator<String>() {
			
			@Override
			public int compare(String spaceKey1, String spaceKey2) {
				
				Space space1 = spaceManager.getSpace(spaceKey1);
				Space space2 = spaceManager.getSpace(spaceKey2);
				
				// Names equal ignoring case fall through to a key comparison. A TreeMap treats a
				// result of 0 as the same key, so without this putAll would drop one of the two
				// entries. Example: keys "DOC" and "D2" named "Docs" and "docs" order as "D2",
				// then "DOC".
				if(space1 != null && space2 != null && space1.getName().compareToIgnoreCase(space2.getName()) != 0) {
					return space1.getName().compareToIgnoreCase(space2.getName());
				} else if(space1 == null ^ space2 == null) {
					return space1 == null ? -1 : 1; // Handle null = lowest
				} else { // both equal null, or equal names
					return spaceKey1.compareTo(spaceKey2);
				}
			}

		});

		// Each insertion calls compare, and each compare looks up both spaces through
		// spaceManager.
		sortedSpaceAdmins.putAll(getSpaceAdmins());

		return sortedSpaceAdmins;
	}

	public List<String> getSpaceManagerUsernames(String spaceKey) {
		return spaceAdminManager.getSpaceManagerUsernames(spaceKey);
	}
	
	/**
	 * Builds a JSON array of {id, name} for each name in userNames that the given accessor
	 * resolves. Unknown names are skipped, and the added flag puts commas only between written
	 * items. For example, "a, zz" with zz unknown gives one object, and a null userNames gives
	 * "[]".
	 */
	public String getRestrictedUsersAsJson(UserAccessor userAccessor) {
		StringBuilder json = new StringBuilder();
		json.append("[");
		
		if (userNames != null) {
			String[] userNamesArray = userNames.split(",");
			Boolean added = false;
			for (String userName : userNamesArray) {
				
				// trim the spaces to be save
				String username = userName.trim();
				
				User user = userAccessor.getUser(username);
				if (user != null) {
					if (added) {
						json.append(",");
					}
					added = true;
					json.append("{ \"id\": \"").append(escapeJson(username)).append("\", \"name\": \"").append(escapeJson(user.getFullName())).append("\"}");
				}
			}
		}

		json.append("]");

		return json.toString();
  }

	// escapes backslashes and quotes for use inside a JSON string literal
	private static String escapeJson(String value) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. A null full name reaches append as null and is written as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public void setSpaceAdminManager(SpaceAdminManager spaceAdminManager) {
		this.spaceAdminManager = spaceAdminManager;
	}

}
