/*
 * Keeps one DesignAssignment row per space key through ActiveObjects, with the reserved key
 * DesignManager.GLOBAL_DESIGN_ASSIGNMENT holding the global design. Reads, writes and deletes all
 * look the row up through getAssignmentForSpace, so the global methods are the space methods
 * called with that reserved key. Passing a null design key removes an existing row instead of
 * storing null.
 */
package net.renveno.confluence.skin.core.designs;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DesignAssignmentServiceImpl implements DesignAssignmentService {

	private final ActiveObjects ao;

	private final Logger logger = Logger.getLogger(getClass());

	@Autowired
	public DesignAssignmentServiceImpl(@ComponentImport ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public Map<String, String> getConfiguration() {
		// A find with no query loads every assignment row, the global one included.
		final DesignAssignment[] results = ao.find(DesignAssignment.class);
		final Map<String, String> configuration = new HashMap<>();
		for (final DesignAssignment assignment : results) {
			// The global row appears in the map under its reserved key; if two rows shared a space
			// key, the one read last would win.
			configuration.put(assignment.getSpaceKey(), assignment.getDesignKey());
		}
		return configuration;
	}

	@Override
	public DesignAssignment getAssignmentForSpace(final String spaceKey) {

		// Only the first match is used, in whatever order the query returns rows.
		final DesignAssignment[] results = ao.find(DesignAssignment.class, Query.select().where("SPACE_KEY = ?", spaceKey));
		if (results.length > 0) {
			return results[0];
		}

		return null;
	}

	@Override
	public DesignAssignment getGlobalAssignment() {
		return getAssignmentForSpace(DesignManager.GLOBAL_DESIGN_ASSIGNMENT);
	}

	@Override
	public void createSpaceAssignment(final String spaceKey, final String designKey) {

		final DesignAssignment assignment = getAssignmentForSpace(spaceKey);
		if (assignment != null) {
			// A null design key clears the space's assignment rather than saving a null value.
			if (designKey == null) {
				ao.delete(assignment);	
			}
			else {
				assignment.setDesignKey(designKey);
				assignment.save();
			}
		}
		else {
			// With no row and no design there is nothing to delete, so only a warning is logged.
			if (designKey == null) {
				logger.warn("Tries to assign for space " + spaceKey + " design key = null");		
			}
			else {
				// The column names here must match the SPACE_KEY and DESIGN_KEY names used in the
				// queries above.
				ao.create(DesignAssignment.class, new DBParam("SPACE_KEY", spaceKey), new DBParam("DESIGN_KEY", designKey));
				logger.debug("Assign for space " + spaceKey + " design key = " + designKey);
			}
		}

	}

	@Override
	public void createGlobalAssignment(final String designKey) {
		createSpaceAssignment(DesignManager.GLOBAL_DESIGN_ASSIGNMENT, designKey);
	}

	@Override
	public boolean hasAssignmentForDesign(final String designKey) {
		// Matches rows for spaces and for the global assignment alike.
		final DesignAssignment[] results = ao.find(DesignAssignment.class, Query.select().where("DESIGN_KEY = ?", designKey));
		return results.length > 0;
	}

	@Override
	public boolean hasGlobalDesignAssignment() {
		return getGlobalAssignment() != null;
	}

	@Override
	public void deleteAssignment(final String spaceKey) {
		final DesignAssignment assignment = getAssignmentForSpace(spaceKey);
		if (assignment != null) {
			ao.delete(assignment);	
		}
	}

}
