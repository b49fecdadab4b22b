// Stand-in for the wiki server's API.
package com.atlassian.crowd.model.group;

public enum GroupType {
    GROUP
}
