// Stand-in for the wiki server's API.
package com.atlassian.confluence.labels;

/** A label name as typed: an optional namespace prefix and the name. */
public class ParsedLabelName {
    private final String prefix;
    private final String name;

    public ParsedLabelName(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    /** "global", "team" or "my". */
    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }
}
