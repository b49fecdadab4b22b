// Stand-in for the wiki server's API.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageTrashedEvent extends PageEvent {
    public PageTrashedEvent(Object source, Page page) {
        super(source, page);
    }
}
