// Stand-in for the wiki server's API.
package com.atlassian.bandana;

/** Where settings are kept; a context may inherit from a parent context. */
public interface BandanaContext {
    BandanaContext getParentContext();

    boolean hasParentContext();
}
