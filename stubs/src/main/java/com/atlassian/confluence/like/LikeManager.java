// Stand-in for the wiki server's API.
package com.atlassian.confluence.like;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LikeManager {
    private final Map<Long, List<Like>> likes = new HashMap<>();

    /** A new list of the content's likes, oldest first. */
    public List<Like> getLikes(ContentEntityObject content) {
        return new ArrayList<>(likes.getOrDefault(content.getId(), new ArrayList<>()));
    }

    /** The user likes the content (once). */
    public Like addLike(ContentEntityObject content, User user) {
        List<Like> contentLikes = likes.computeIfAbsent(content.getId(), id -> new ArrayList<>());
        for (Like like : contentLikes) {
            if (like.getUsername().equals(user.getName())) {
                return like;
            }
        }
        Like like = new Like(user);
        contentLikes.add(like);
        return like;
    }
}
