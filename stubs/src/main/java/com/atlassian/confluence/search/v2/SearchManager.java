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
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Searches the site's current content (spaces, pages, blog posts) by type and labels.
 */
public class SearchManager {

    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    public SearchManager(PageManager pageManager, SpaceManager spaceManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (search.getStartOffset() < 0 || search.getLimit() < 0) {
            throw new InvalidSearchException("Negative start offset or limit");
        }
        SearchQueryParameters parameters = search.getParameters();
        Set<ContentTypeEnum> types = parameters.getContentTypes().isEmpty()
                ? EnumSet.allOf(ContentTypeEnum.class) : parameters.getContentTypes();
        List<SearchResult> hits = new ArrayList<SearchResult>();
        for (Space space : spaceManager.getAllSpaces()) {
            ContentTypeEnum type = space.isPersonal() ? ContentTypeEnum.PERSONAL_SPACE_DESCRIPTION : ContentTypeEnum.SPACE_DESCRIPTION;
            if (types.contains(type) && hasLabels(space.getDescription(), parameters.getLabels())) {
                hits.add(new SearchResult(space.getName(), space.getKey()));
            }
        }
        for (AbstractPage page : pageManager.getAllCurrentPagesAndBlogPosts()) {
            ContentTypeEnum type = page instanceof BlogPost ? ContentTypeEnum.BLOG : ContentTypeEnum.PAGE;
            if (types.contains(type) && hasLabels(page, parameters.getLabels())) {
                hits.add(new SearchResult(page.getTitle(), page.getSpaceKey()));
            }
        }
        if (parameters.getSort() != null) {
            hits.sort(Comparator.comparing(SearchResult::getTitle, String.CASE_INSENSITIVE_ORDER));
        }
        int from = Math.min(search.getStartOffset(), hits.size());
        int to = (int) Math.min((long) from + search.getLimit(), hits.size());
        return new SearchResults(new ArrayList<SearchResult>(hits.subList(from, to)));
    }

    /** Which version of each hit searchEntities gives. */
    public enum EntityVersionPolicy {
        LATEST_VERSION
    }

    /** The hits of search(..) as content entities, in the same order and window. */
    public List<Searchable> searchEntities(ISearch search, EntityVersionPolicy versionPolicy) throws InvalidSearchException {
        if (search.getStartOffset() < 0 || search.getLimit() < 0) {
            throw new InvalidSearchException("Negative start offset or limit");
        }
        SearchQueryParameters parameters = search.getParameters();
        Set<ContentTypeEnum> types = parameters.getContentTypes().isEmpty()
                ? EnumSet.allOf(ContentTypeEnum.class) : parameters.getContentTypes();
        List<ContentEntityObject> hits = new ArrayList<ContentEntityObject>();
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
