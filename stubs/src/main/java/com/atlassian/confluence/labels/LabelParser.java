// Stand-in for the wiki server's API.
package com.atlassian.confluence.labels;

import java.util.Arrays;
import java.util.List;

public class LabelParser {
    private static final List<String> PREFIXES = Arrays.asList("global", "team", "my");
    private static final String INVALID = ":;,.?&[]()#^*@!<>\\\"'";

    /** Parses "name" or "prefix:name" (lower-cased); null when it isn't a valid label. */
    public static ParsedLabelName parse(String labelName) {
        if (labelName == null) {
            return null;
        }
        String text = labelName.trim().toLowerCase();
        String prefix = "global";
        int colon = text.indexOf(':');
        if (colon >= 0 && PREFIXES.contains(text.substring(0, colon))) {
            prefix = text.substring(0, colon);
            text = text.substring(colon + 1);
        }
        if (text.isEmpty()) {
            return null;
        }
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c) || INVALID.indexOf(c) >= 0) {
                return null;
            }
        }
        return new ParsedLabelName(prefix, text);
    }
}
