// Stand-in for the wiki server's API.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.PartialList;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Labels and the content carrying them. Personal ("my:") labels belong to the current user. */
public class LabelManager {
    private final Map<Label, List<ContentEntityObject>> content = new LinkedHashMap<>();

    /** The existing label of that name, or null. */
    public Label getLabel(ParsedLabelName parsed) {
        User owner = "my".equals(parsed.getPrefix()) ? AuthenticatedUserThreadLocal.get() : null;
        for (Label label : content.keySet()) {
            if (label.getName().equals(parsed.getName()) && label.getNamespace().equals(parsed.getPrefix())
                    && label.getOwner() == owner) {
                return label;
            }
        }
        return null;
    }

    /** Adds the label (created when new) to the content. */
    public Label addLabel(ContentEntityObject entity, String labelName) {
        ParsedLabelName parsed = LabelParser.parse(labelName);
        if (parsed == null) {
            throw new IllegalArgumentException("Not a valid label: " + labelName);
        }
        Label label = getLabel(parsed);
        if (label == null) {
            User owner = null;
            if ("my".equals(parsed.getPrefix())) {
                owner = AuthenticatedUserThreadLocal.get();
                if (owner == null) {
                    throw new IllegalStateException("Personal labels need a logged-in user");
                }
            }
            label = new Label(parsed.getName(), parsed.getPrefix(), owner);
            content.put(label, new ArrayList<>());
        }
        if (!content.get(label).contains(entity)) {
            content.get(label).add(entity);
        }
        entity.addLabel(label);
        return label;
    }

    /** Current content carrying the label, at most maxResults items from offset. */
    public PartialList<ContentEntityObject> getContentForLabel(int offset, int maxResults, Label label) {
        List<ContentEntityObject> current = new ArrayList<>();
        for (ContentEntityObject entity : content.getOrDefault(label, new ArrayList<>())) {
            if (entity.isCurrent() && entity.getLabels().contains(label)) {
                current.add(entity);
            }
        }
        int from = Math.min(offset, current.size());
        int to = Math.min(current.size(), from + maxResults);
        return new PartialList<>(new ArrayList<>(current.subList(from, to)));
    }
}
