// Stand-in for the wiki server's API.
package com.atlassian.confluence.themes;

/** A theme module's class. */
public interface Theme {
    /** The theme module's key within its plug-in, for example "RenvenoCore400". */
    String getModuleKey();
}
