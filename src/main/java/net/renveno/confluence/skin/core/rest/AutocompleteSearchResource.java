/*
 * REST endpoints under /search that back autocomplete: page and blog titles and user names come
 * from Confluence's content-name searcher, group names from Crowd. Content and user searches share
 * two helpers: generateQueryTokens turns the raw q into tokens, and generateResultTemplate asks
 * for up to 10 hits per category. Hits from all categories are flattened into one list of models
 * and returned as JSON. The /pages and /blogs routes are shortcuts that delegate to /content with
 * a fixed category.
 */
package net.renveno.confluence.skin.core.rest;

import com.atlassian.confluence.search.contentnames.Category;
import com.atlassian.confluence.search.contentnames.ContentNameSearcher;
import com.atlassian.confluence.search.contentnames.QueryToken;
import com.atlassian.confluence.search.contentnames.QueryTokenizer;
import com.atlassian.confluence.search.contentnames.ResultTemplate;
import com.atlassian.confluence.search.contentnames.SearchResult;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.renveno.confluence.skin.core.models.Content;
import net.renveno.confluence.skin.core.models.Group;
import net.renveno.confluence.skin.core.models.User;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Path("/search")
public class AutocompleteSearchResource {
    private final CrowdService crowdService;
    private final ContentNameSearcher contentNameSearcher;
    private final QueryTokenizer contentNameQueryTokenizer;

    @Autowired
    public AutocompleteSearchResource(@ComponentImport CrowdService crowdService,
                                      @ComponentImport ContentNameSearcher contentNameSearcher,
                                      @ComponentImport QueryTokenizer contentNameQueryTokenizer) {
        this.crowdService = crowdService;
        this.contentNameSearcher = contentNameSearcher;
        this.contentNameQueryTokenizer = contentNameQueryTokenizer;
    }

    @GET
    @Path("/pages")
    public Response searchPages(@QueryParam("q") String q, @QueryParam("spaceKey") String spaceKey) {
        return searchContent(q, spaceKey, "pages");
    }

    @GET
    @Path("/blogs")
    public Response searchBlogs(@QueryParam("q") String q, @QueryParam("spaceKey") String spaceKey) {
        return searchContent(q, spaceKey, "blogs");
    }

    @GET
    @Path("/content")
    public Response searchContent(@QueryParam("q") String q, @QueryParam("spaceKey") String spaceKey, @QueryParam("category") String type) {
        List<Category> searchCategories = new ArrayList<Category>();
        if ("pages".equals(type)) {
            searchCategories.add(Category.PAGES);
        } else if ("blogs".equals(type)) {
            searchCategories.add(Category.BLOGS);
        } else {
            searchCategories.add(Category.PAGES);
            searchCategories.add(Category.BLOGS);
        }

        Map<Category, List<SearchResult>> results = null;
        // A non-blank spaceKey limits hits to that one space; otherwise all spaces are searched.
        if (StringUtils.isNotBlank(spaceKey)) {
            results = contentNameSearcher.search(generateQueryTokens(q), generateResultTemplate(searchCategories), new String[]{spaceKey});
        } else {
            results = contentNameSearcher.search(generateQueryTokens(q), generateResultTemplate(searchCategories));
        }

        List<Content> pages = new ArrayList<Content>();
        // Hits from every category go into one flat list in the map's iteration order, with no
        // per-category grouping in the output.
        for (List<SearchResult> resultCategories : results.values()) {
            for (SearchResult resultEntry : resultCategories) {
                pages.add(new Content(resultEntry.getId(), resultEntry.getName(), resultEntry.getSpaceKey(), resultEntry.getSpaceName(), resultEntry.getContentType()));
            }
        }
        return Response.ok(pages).build();
    }

    @GET
    @Path("/groups")
    public Response searchGroups(@QueryParam("q") String q) {
        List<Group> groups = new ArrayList<Group>();
        try {
            // Finds groups whose name contains q, starting at index 0 with -1 as the result limit.
            GroupQuery groupQuery = new GroupQuery(com.atlassian.crowd.embedded.api.Group.class, GroupType.GROUP,
                    new TermRestriction<String>(GroupTermKeys.NAME, MatchMode.CONTAINS, q),
                    0, -1);
            Iterable<com.atlassian.crowd.embedded.api.Group> groupIterable = this.crowdService.search(groupQuery);
            // The group name fills both constructor arguments of the Group model.
            groupIterable.forEach(group -> groups.add(new Group(group.getName(), group.getName())));
        } catch (Exception e) {
            // ignore exception
        }
        return Response.ok(groups).build();
    }

    @GET
    @Path("/users")
    public Response searchUsers(@QueryParam("q") String q) {
        // Users come from the PEOPLE category of the content-name searcher, not from Crowd.
        List<Category> searchCategories = new ArrayList<Category>();
        searchCategories.add(Category.PEOPLE);

        Map<Category, List<SearchResult>> results = contentNameSearcher.search(generateQueryTokens(q),
                generateResultTemplate(searchCategories));
        List<User> users = new ArrayList<User>();
        for (List<SearchResult> resultCategories : results.values()) {
            for (SearchResult resultEntry : resultCategories) {
                // Each hit's preview key serves as the user identifier, paired with its name.
                users.add(new User(resultEntry.getPreviewKey(), resultEntry.getName()));
            }
        }
        return Response.ok(users).build();
    }

    /**
     * A blank query, or one starting with "*", becomes a single empty partial token; otherwise the
     * tokenizer splits the query. If that yields no tokens, the raw query becomes one partial
     * token, so the searcher always receives at least one token.
     */
    private List<QueryToken> generateQueryTokens(String query) {
        List<QueryToken> queryTokens = new ArrayList<>();
        if (StringUtils.isBlank(query) || query.startsWith("*")) {
            queryTokens.add(new QueryToken("", QueryToken.Type.PARTIAL));
        } else {
            queryTokens = contentNameQueryTokenizer.tokenize(query);
        }

        if (queryTokens.isEmpty()) {
            queryTokens.add(new QueryToken(query, QueryToken.Type.PARTIAL));
        }
        return queryTokens;
    }

    private ResultTemplate generateResultTemplate(List<Category> searchCategories) {
        ResultTemplate resultTemplate = new ResultTemplate();
        // Each requested category asks for at most 10 hits, so /content without a category can
        // return up to 20 items.
        for (int i = 0; i < searchCategories.size(); i++) {
            resultTemplate.addCategory(searchCategories.get(i), 10);
        }
        return resultTemplate;
    }
}
