// Stand-in for the wiki server's API.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.Space;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BlogPost extends AbstractPage {
    public BlogPost(Space space, String title) {
        super(space, title);
    }

    @Override
    public String getType() {
        return "blogpost";
    }

    public Date getPostingDate() {
        return getCreationDate();
    }

    /** The posting day, for example "2024/05/17". */
    public String getDatePath() {
        return new SimpleDateFormat("yyyy/MM/dd").format(getPostingDate());
    }

    @Override
    public String getUrlPath() {
        return "/display/" + encode(getSpaceKey()) + "/" + getDatePath() + "/" + encode(getTitle());
    }
}
