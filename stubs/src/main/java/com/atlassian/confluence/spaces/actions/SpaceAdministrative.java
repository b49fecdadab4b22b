// Stand-in for the wiki server's API.
package com.atlassian.confluence.spaces.actions;

/** Marks an action of a space's administration. */
public interface SpaceAdministrative {
}
