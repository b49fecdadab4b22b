// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.model;

public class Expansion {
}
