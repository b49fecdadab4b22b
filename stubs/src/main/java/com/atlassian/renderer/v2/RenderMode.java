// Stand-in for the wiki server's API.
package com.atlassian.renderer.v2;

/**
 * How a macro body is rendered before the macro gets it.
 */
public enum RenderMode {
    ALL, NO_RENDER
}
