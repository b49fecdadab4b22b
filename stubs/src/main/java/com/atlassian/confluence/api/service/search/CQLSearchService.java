// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches pages and blog posts with simple CQL: clauses {@code field = "value"} joined with
 * "and" (fields space, type, title), then an optional {@code order by created|title [asc|desc]}.
 * Only what the current user may view is found.
 */
public class CQLSearchService {

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*(?:(?i:and)\\s+|$)");
    private static final Pattern ORDER = Pattern.compile("(?i)\\s+order\\s+by\\s+(created|title)(?:\\s+(asc|desc))?\\s*$");

    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public CQLSearchService(PageManager pageManager, PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Only = clauses on space, type and title, joined by and, plus an order by on created or
     * title, are read here, by filtering every current page and blog post in memory; the server's
     * service takes full CQL, with more fields, operators such as ~, in and or, and runs it
     * against its search index.
     */
    public PageResponse<Content> searchContent(String cql, SearchContext searchContext, SimplePageRequest pageRequest,
                                               Expansion... expansions) {
        String query = " " + cql.trim();
        Comparator<AbstractPage> order = null;
        Matcher orderBy = ORDER.matcher(query);
        if (orderBy.find()) {
            order = "title".equalsIgnoreCase(orderBy.group(1))
                    ? Comparator.comparing(AbstractPage::getTitle, String.CASE_INSENSITIVE_ORDER)
                    : Comparator.comparing(AbstractPage::getCreationDate);
            if ("desc".equalsIgnoreCase(orderBy.group(2))) {
                order = order.reversed();
            }
            query = query.substring(0, orderBy.start());
        }
        List<AbstractPage> hits = permissionManager.getPermittedEntities(AuthenticatedUserThreadLocal.get(), Permission.VIEW,
                pageManager.getAllCurrentPagesAndBlogPosts());
        Matcher clause = CLAUSE.matcher(query);
        int position = 0;
        while (position < query.length()) {
            clause.region(position, query.length());
            if (!clause.lookingAt()) {
                throw new ServiceException("Cannot parse CQL: " + cql);
            }
            String field = clause.group(1).toLowerCase(Locale.ROOT);
            String value = clause.group(2).replaceAll("\\\\(.)", "$1");
            for (AbstractPage page : new ArrayList<AbstractPage>(hits)) {
                String actual;
                if ("space".equals(field)) {
                    actual = page.getSpaceKey();
                } else if ("type".equals(field)) {
                    actual = page.getType();
                } else if ("title".equals(field)) {
                    actual = page.getTitle();
                } else {
                    throw new ServiceException("Unknown CQL field: " + field);
                }
                if (!value.equals(actual)) {
                    hits.remove(page);
                }
            }
            position = clause.end();
        }
        if (order != null) {
            hits.sort(order);
        }
        List<Content> results = new ArrayList<Content>();
        for (int i = pageRequest.getStart(); i < hits.size() && results.size() < pageRequest.getLimit(); i++) {
            results.add(new Content(hits.get(i).getContentId()));
        }
        return new PageResponse<Content>(results);
    }
}
