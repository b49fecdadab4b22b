// Stand-in for the wiki server's API.
package com.atlassian.confluence.macro.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects queries into one: content meeting any of the "should" queries.
 */
public class BooleanQueryFactory {

    /**
     * Keeps only should queries; the library's factory also takes must and must-not queries.
     */
    private final List<SearchQuery> should = new ArrayList<SearchQuery>();

    public void addShould(SearchQuery query) {
        should.add(query);
    }

    public boolean isEmpty() {
        return should.isEmpty();
    }

    public SearchQuery toBooleanQuery() {
        final List<SearchQuery> queries = new ArrayList<SearchQuery>(should);
        return new SearchQuery() {
            public boolean matchesSpace(String spaceKey) {
                for (SearchQuery query : queries) {
                    if (query.matchesSpace(spaceKey)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
