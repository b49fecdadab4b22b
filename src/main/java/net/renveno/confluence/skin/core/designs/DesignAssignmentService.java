/*
 * Service contract for storing which design key each space uses, including a global assignment;
 * every method runs inside an ActiveObjects transaction because of the interface annotation.
 */
package net.renveno.confluence.skin.core.designs;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Map;

@Transactional
public interface DesignAssignmentService {

	Map<String, String> getConfiguration();

	DesignAssignment getAssignmentForSpace(String spaceKey);

	DesignAssignment getGlobalAssignment();

	void createSpaceAssignment(String spaceKey, String designKey);

	void createGlobalAssignment(String designKey);

	boolean hasAssignmentForDesign(String designKey);

	boolean hasGlobalDesignAssignment();

	void deleteAssignment(String spaceKey);

}
