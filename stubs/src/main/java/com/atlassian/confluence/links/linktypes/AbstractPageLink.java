// Stand-in for the wiki server's API.
package com.atlassian.confluence.links.linktypes;

import com.atlassian.confluence.renderer.PageContext;

/**
 * Links to pages; knows how anchors on a page are named.
 */
public abstract class AbstractPageLink {

    /**
     * The anchor name on the page: the page title and the anchor, each without whitespace, joined
     * with "-" (e.g. "MyPage-Intro"). Without a page title it is the anchor alone.
     */
    public static String generateAnchor(PageContext pageContext, String anchor) {
        String title = pageContext == null ? null : pageContext.getPageTitle();
        String name = anchor == null ? "" : anchor.replaceAll("\\s", "");
        return title == null ? name : title.replaceAll("\\s", "") + "-" + name;
    }
}
