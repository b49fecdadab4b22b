// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Searches the site's current content (spaces, pages, blog posts) by type and labels; only what the
 * current user may view is found.
 */
public class SearchManager {

    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;

    public SearchManager(PageManager pageManager, SpaceManager spaceManager, PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
    }

    /** The hits of searchEntities(..) as titles and space keys. */
    public SearchResults search(ISearch search) throws InvalidSearchException {
        List<SearchResult> hits = new ArrayList<SearchResult>();
        for (Searchable found : searchEntities(search, EntityVersionPolicy.LATEST_VERSION)) {
            ContentEntityObject content = (ContentEntityObject) found;
            hits.add(new SearchResult(content.getTitle(), content instanceof SpaceDescription
                    ? ((SpaceDescription) content).getSpace().getKey() : ((AbstractPage) content).getSpaceKey()));
        }
        return new SearchResults(hits);
    }

    /** Which version of each hit searchEntities gives. */
    public enum EntityVersionPolicy {
        LATEST_VERSION
    }

    /** The content of the given types and labels that the current user may view, in the search's order and window. */
    public List<Searchable> searchEntities(ISearch search, EntityVersionPolicy versionPolicy) throws InvalidSearchException {
        if (search.getStartOffset() < 0 || search.getLimit() < 0) {
            throw new InvalidSearchException("Negative start offset or limit");
        }
        SearchQueryParameters parameters = search.getParameters();
        Set<ContentTypeEnum> types = parameters.getContentTypes().isEmpty()
                ? EnumSet.allOf(ContentTypeEnum.class) : parameters.getContentTypes();
        List<ContentEntityObject> hits = new ArrayList<ContentEntityObject>();
        // The stub scans all spaces, pages and blog posts through the managers on each call
        // instead of reading a search index as Confluence does, so new or changed content shows up
        // at once without any reindexing.
        for (Space space : spaceManager.getAllSpaces()) {
            ContentTypeEnum type = space.isPersonal() ? ContentTypeEnum.PERSONAL_SPACE_DESCRIPTION : ContentTypeEnum.SPACE_DESCRIPTION;
            if (types.contains(type) && hasLabels(space.getDescription(), parameters.getLabels())) {
                hits.add(space.getDescription());
            }
        }
        for (AbstractPage page : pageManager.getAllCurrentPagesAndBlogPosts()) {
            if (types.contains(page instanceof BlogPost ? ContentTypeEnum.BLOG : ContentTypeEnum.PAGE) && hasLabels(page, parameters.getLabels())) {
                hits.add(page);
            }
        }
        hits.removeIf(content -> !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content));
        if (parameters.getSort() != null) {
            hits.sort(Comparator.comparing(ContentEntityObject::getTitle, String.CASE_INSENSITIVE_ORDER));
        }
        int from = Math.min(search.getStartOffset(), hits.size());
        int to = (int) Math.min((long) from + search.getLimit(), hits.size());
        return new ArrayList<Searchable>(hits.subList(from, to));
    }

    /** Whether the content has all the labels ("name" or "prefix:name"). */
    private static boolean hasLabels(ContentEntityObject content, Set<String> labelNames) {
        for (String labelName : labelNames) {
            ParsedLabelName wanted = LabelParser.parse(labelName);
            boolean found = false;
            for (Label label : content.getLabels()) {
                found |= wanted != null && wanted.getName().equals(label.getName()) && wanted.getPrefix().equals(label.getNamespace());
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
