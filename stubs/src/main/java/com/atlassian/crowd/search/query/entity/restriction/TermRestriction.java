// Stand-in for the wiki server's API.
package com.atlassian.crowd.search.query.entity.restriction;

/** Property [match mode] value. */
public class TermRestriction<T> {
    private final String property;
    private final MatchMode matchMode;
    private final T value;

    public TermRestriction(String property, MatchMode matchMode, T value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public T getValue() {
        return value;
    }
}
