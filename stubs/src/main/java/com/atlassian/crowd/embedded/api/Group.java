// Stand-in for the wiki server's API.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
