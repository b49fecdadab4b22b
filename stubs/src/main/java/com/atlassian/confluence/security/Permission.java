// Stand-in for the wiki server's API.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, ADMINISTER
}
