// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.model.pagination;

import java.util.Collections;
import java.util.List;

/**
 * One page of results.
 */
public class PageResponse<T> {

    private final List<T> results;

    public PageResponse(List<T> results) {
        this.results = Collections.unmodifiableList(results);
    }

    public List<T> getResults() {
        return results;
    }
}
