/*
 * Includes a web resource only for requests that have an authenticated user. addToUrl tags the
 * resource URL when the thread-local user is set. shouldDisplay reads that tag back.
 */
package ch.ixdenor.confluence.commons.conditions.urlreading.user;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Map;

/**
 * Checks if a user is logged in
 */
public class UserLoggedInCondition implements UrlReadingCondition {

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
        // nothing needed
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        if (getRemoteUser() != null) {
            // Anonymous requests add nothing, so logged-in and anonymous users get distinct URLs.
            urlBuilder.addToQueryString("bvUserLoggedIn", "true");
        }
    }

    @Override
    public boolean shouldDisplay(QueryParams queryParams) {
        // A missing parameter gives null, which the literal-first comparison turns into false.
        return "true".equals(queryParams.get("bvUserLoggedIn"));
    }

    private ConfluenceUser getRemoteUser() {
        return AuthenticatedUserThreadLocal.get();
    }

}
