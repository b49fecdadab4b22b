package ch.ixdenor.confluence.commons.macros.params;

import com.atlassian.confluence.api.service.network.NetworkService;
import com.atlassian.confluence.macro.MacroExecutionContext;
import com.atlassian.confluence.macro.params.ParameterException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The usernames of a macro's "author" parameter, comma separated; "@self" stands for the current
 * user. No parameter gives an empty set (any author).
 */
public class AuthorParameter {

    public static final String SELF = "@self";

    /**
     * The users' network is for network selectors, and none is supported.
     */
    public AuthorParameter(NetworkService networkService) {
    }

    public Set<String> findValue(MacroExecutionContext ctx) throws ParameterException {
        String value = ctx.getParams() == null ? null : ctx.getParams().get("author");
        Set<String> authors = new LinkedHashSet<>();
        for (String author : StringUtils.split(StringUtils.defaultString(value), ',')) {
            author = author.trim();
            if (SELF.equals(author)) {
                ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                if (user == null) {
                    throw new ParameterException("@self needs a logged in user");
                }
                authors.add(user.getName());
            } else if (author.startsWith("@")) {
                throw new ParameterException("Unsupported author: " + author);
            } else if (!author.isEmpty()) {
                authors.add(author);
            }
        }
        return authors;
    }
}
