// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/** The server's page view. */
public class ViewPageAction extends ConfluenceActionSupport {
}
