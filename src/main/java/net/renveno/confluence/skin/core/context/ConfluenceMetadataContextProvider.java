/*
 * Publishes page statistics as web-resource metadata while a web fragment renders. It reads the
 * "page" entry of the render parameters and counts the page's attachments, comments and labels. It
 * also checks whether the logged-in user has liked the page. The returned context map is always
 * empty: the values reach the browser only through putMetadata calls on the web resource manager,
 * and nothing is published when there is no page.
 */
package net.renveno.confluence.skin.core.context;

import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.webresource.ConfluenceWebResourceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfluenceMetadataContextProvider implements ContextProvider
{
    private final ConfluenceWebResourceManager webResourceManager;
    private final LikeManager likeManager;

    @Autowired
    public ConfluenceMetadataContextProvider(
            @ComponentImport ConfluenceWebResourceManager webResourceManager,
            @ComponentImport LikeManager likeManager)
    {
        this.webResourceManager = webResourceManager;
        this.likeManager = likeManager;
    }

    /**
     * Module parameters are ignored because this provider needs no configuration.
     */
    @Override
    public void init(Map<String, String> params) throws PluginParseException {}

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> params)
    {
        Map<String, Object> context = Maps.newHashMap();

        // A "page" entry that is not an AbstractPage throws ClassCastException here.
        AbstractPage page = (AbstractPage) params.get("page");
        if (page != null) {
            // Stays false for anonymous users, so they always get "user-liked" = "false".
            Boolean userLiked = false;

            if (AuthenticatedUserThreadLocal.getUser() != null) {
                List<Like> likes = likeManager.getLikes(page);
                String actualUsername = AuthenticatedUserThreadLocal.getUsername();
                for(Like like : likes){
                    String likeUsername = like.getUsername();
                    // Likes with a blank username are skipped. The match is an exact,
                    // case-sensitive equals against the current username, and the loop stops at
                    // the first match.
                    if (!StringUtils.isBlank(likeUsername) ){
                        if (likeUsername.equals(actualUsername)){
                            userLiked = true;
                            break;
                        }
                    }
                }
            }

            // Counts become strings by concatenation, so a page with 3 attachments publishes "3".
            webResourceManager.putMetadata("num-attachments", page.getLatestVersionsOfAttachments().size() + "");
            webResourceManager.putMetadata("num-comments", page.getComments().size() + "");
            // Labels are counted as visible to the current user, which is null when nobody is
            // logged in.
            webResourceManager.putMetadata("num-labels", page.getLabelsForDisplay(AuthenticatedUserThreadLocal.getUser()).size() + "");
            webResourceManager.putMetadata("user-liked", userLiked + "");
        }

        return context;
    }
}
