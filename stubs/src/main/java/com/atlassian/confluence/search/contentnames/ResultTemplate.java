// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.contentnames;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The categories a name search covers, each with its maximum number of results.
 */
public class ResultTemplate {

    private final Map<Category, Integer> categories = new LinkedHashMap<Category, Integer>();

    public void addCategory(Category category, int maxResults) {
        categories.put(category, maxResults);
    }

    public Map<Category, Integer> getCategories() {
        return categories;
    }
}
