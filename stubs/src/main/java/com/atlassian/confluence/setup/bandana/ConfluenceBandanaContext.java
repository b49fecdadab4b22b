// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

import java.util.Objects;

/** The global context (no key) or the context of a key (a space key); a keyed context inherits from the global one. */
public class ConfluenceBandanaContext implements BandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    private final String contextKey;

    public ConfluenceBandanaContext() {
        this((String) null);
    }

    public ConfluenceBandanaContext(String contextKey) {
        this.contextKey = contextKey;
    }

    public boolean isGlobal() {
        return contextKey == null;
    }

    @Override
    public BandanaContext getParentContext() {
        return isGlobal() ? null : GLOBAL_CONTEXT;
    }

    @Override
    public boolean hasParentContext() {
        return !isGlobal();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(contextKey, ((ConfluenceBandanaContext) o).contextKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contextKey);
    }
}
