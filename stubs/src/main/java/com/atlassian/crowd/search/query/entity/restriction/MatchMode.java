// Stand-in for the wiki server's API.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES, STARTS_WITH, CONTAINS;

    /** Case-insensitive, as the user directory compares names. */
    public boolean matches(String value, String term) {
        if (value == null || term == null) {
            return false;
        }
        String v = value.toLowerCase();
        String t = term.toLowerCase();
        switch (this) {
            case EXACTLY_MATCHES:
                return v.equals(t);
            case STARTS_WITH:
                return v.startsWith(t);
            default:
                return v.contains(t);
        }
    }
}
