// Stand-in for the wiki server's API.
package com.atlassian.crowd.search.query.entity.restriction.constants;

public class GroupTermKeys {
    /** The group's name property. */
    public static final String NAME = "name";
}
