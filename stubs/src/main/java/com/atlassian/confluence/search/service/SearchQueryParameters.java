// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.sort.TitleSort;

import java.util.Collections;
import java.util.Set;

/**
 * What a site search looks for: content types (none: all), labels (all must be on the content)
 * and the sort (null: unsorted).
 */
public class SearchQueryParameters {

    private Set<ContentTypeEnum> contentTypes = Collections.emptySet();
    private Set<String> labels = Collections.emptySet();
    private TitleSort sort;

    public Set<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(Set<ContentTypeEnum> contentTypes) {
        this.contentTypes = contentTypes;
    }

    public Set<String> getLabels() {
        return labels;
    }

    public void setLabels(Set<String> labels) {
        this.labels = labels;
    }

    public TitleSort getSort() {
        return sort;
    }

    public void setSort(TitleSort sort) {
        this.sort = sort;
    }
}
