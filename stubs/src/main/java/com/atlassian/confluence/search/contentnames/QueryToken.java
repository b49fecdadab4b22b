// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.contentnames;

/**
 * One word of a name query; a PARTIAL token matches the start of a word.
 */
public class QueryToken {

    public enum Type {
        PARTIAL
    }

    private final String text;

    public QueryToken(String text, Type type) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
