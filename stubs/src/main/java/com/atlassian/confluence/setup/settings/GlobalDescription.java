// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

import com.atlassian.confluence.core.ContentEntityObject;

/** The site's own content object; site-wide attachments hang on it. */
public class GlobalDescription extends ContentEntityObject {
    public GlobalDescription() {
        setTitle("Global description");
    }

    @Override
    public String getType() {
        return "globaldescription";
    }

    @Override
    public String getUrlPath() {
        return "/";
    }
}
