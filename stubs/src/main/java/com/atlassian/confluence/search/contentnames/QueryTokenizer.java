// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.contentnames;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a name query into words, each matched as the start of a title word.
 */
public class QueryTokenizer {

    public List<QueryToken> tokenize(String query) {
        List<QueryToken> tokens = new ArrayList<QueryToken>();
        String[] words = query == null ? new String[0] : query.trim().split("\\s+");
        for (String word : words) {
            if (!word.isEmpty()) {
                tokens.add(new QueryToken(word, QueryToken.Type.PARTIAL));
            }
        }
        return tokens;
    }
}
