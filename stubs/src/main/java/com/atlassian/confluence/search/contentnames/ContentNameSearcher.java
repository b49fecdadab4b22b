// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.contentnames;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Quick search by name: every query token must match a word of the title (of the full name or
 * username for people) by its start. Only content the current user may view is found.
 */
public class ContentNameSearcher {

    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;

    public ContentNameSearcher(PageManager pageManager, UserAccessor userAccessor, PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
    }

    public Map<Category, List<SearchResult>> search(List<QueryToken> tokens, ResultTemplate template) {
        return search(tokens, template, null);
    }

    /** As search(tokens, template), content limited to the spaces given (null: all). */
    public Map<Category, List<SearchResult>> search(List<QueryToken> tokens, ResultTemplate template, String[] spaceKeys) {
        Map<Category, List<SearchResult>> results = new LinkedHashMap<Category, List<SearchResult>>();
        // The stub walks every active user, and every page and blog post the current user may
        // view, through the managers on each call, unlike Confluence, whose name search reads its
        // search index.
        for (Map.Entry<Category, Integer> category : template.getCategories().entrySet()) {
            List<SearchResult> hits = new ArrayList<SearchResult>();
            if (category.getKey() == Category.PEOPLE) {
                for (ConfluenceUser user : userAccessor.getUsers()) {
                    if (!userAccessor.isDeactivated(user) && matches(tokens, user.getFullName() + " " + user.getName())) {
                        hits.add(new SearchResult(0, user.getFullName(), null, null, "userinfo", user.getName()));
                    }
                }
            } else {
                Class<? extends AbstractPage> type = category.getKey() == Category.BLOGS ? BlogPost.class : Page.class;
                for (AbstractPage page : permissionManager.getPermittedEntities(AuthenticatedUserThreadLocal.get(), Permission.VIEW,
                        pageManager.getPages(null, type))) {
                    if ((spaceKeys == null || Arrays.asList(spaceKeys).contains(page.getSpaceKey())) && matches(tokens, page.getTitle())) {
                        hits.add(new SearchResult(page.getId(), page.getTitle(), page.getSpaceKey(), page.getSpace().getName(),
                                page.getType(), page.getIdAsString()));
                    }
                }
            }
            results.put(category.getKey(), new ArrayList<SearchResult>(hits.subList(0, Math.min(category.getValue(), hits.size()))));
        }
        return results;
    }

    private static boolean matches(List<QueryToken> tokens, String name) {
        List<String> words = Arrays.asList(String.valueOf(name).toLowerCase(Locale.ROOT).split("[\\s\\p{Punct}]+"));
        for (QueryToken token : tokens) {
            String text = token.getText() == null ? "" : token.getText().toLowerCase(Locale.ROOT);
            boolean found = false;
            for (String word : words) {
                found |= word.startsWith(text);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
