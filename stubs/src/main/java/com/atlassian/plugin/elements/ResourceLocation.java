// Stand-in for the wiki server's API.
package com.atlassian.plugin.elements;

/** Where a named resource of a module lives. */
public class ResourceLocation {
}
