/*
 * Stateless helpers for the theme: reading cookies, shaping identifiers, building small JSON
 * arrays by hand, rendering a warning macro, checking the build number, resolving the default
 * locale, and finding spaces by a team label through search. The methods are independent, except
 * that getSpacesWithLabelQuery calls getSpacesWithLabel and turns the space keys it returns into
 * one OR query. Several failures are swallowed and replaced by a fallback value: the raw text,
 * build 0, an empty list, or null.
 */
package net.renveno.confluence.skin.core.util;

import ch.ixdenor.commons.git.GitFilenameAware;
import ch.ixdenor.commons.git.GitRepositoryState;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.macro.query.BooleanQueryFactory;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;

import net.renveno.confluence.skin.core.SkinCore;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ThemeUtils {

    private static final int ID_LENGTH = 10;
    private static final int CONFLUENCE_5_BUILD_NUMBER = 4104;

    /**
     * Returns the value of the first cookie whose name matches exactly. A null array, a null name
     * or no match yields defaultValue.
     */
    public static String getCookieValue(Cookie[] cookies, String cookieName, String defaultValue) {
        if (cookies != null && cookieName != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    return (cookie.getValue());
                }
            }
        }
        return (defaultValue);
    }

    /**
     * Collapses each run of characters other than ASCII letters and digits into one underscore,
     * then lowercases. For example, "My Page-1!" becomes "my_page_1_". Null is returned unchanged.
     */
    public static String formatIdentifier(String ident) {

        if (ident != null) {
            return ident.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_").trim().toLowerCase();
        }
        return ident;
    }

    /**
     * Returns ten random letters and digits, unlike ThemeMacroUtilities.createUniqueID, which
     * derives its ID from the page and parameters.
     */
    public static String generateUniqueId() {
        return RandomStringUtils.randomAlphanumeric(ID_LENGTH);
    }

    /**
     * Wraps text in a warning macro in storage format and renders it to view HTML with an empty
     * page context.
     */
    public static String formatHTMLError(XhtmlContent xhtmlContent, String title, String text) {

        String warningMacro = "<ac:macro ac:name=\"warning\">";

        // Only the title is XML-escaped. The text is inserted into the rich text body as markup.
        if (StringUtils.isNotBlank(title)) {
            warningMacro += "<ac:parameter ac:name='title'>" + GeneralUtil.escapeXml(title) + "</ac:parameter>";
        }
        warningMacro += "<ac:rich-text-body>" + text + "</ac:rich-text-body></ac:macro>";

        try {
            DefaultConversionContext defaultConversionContext = new DefaultConversionContext(new PageContext());
            return xhtmlContent.convertStorageToView(warningMacro, defaultConversionContext);

        } catch (Exception e) {
            // Any conversion failure falls back to the bare text, without the warning frame or
            // title.
            return text;
        }
    }

    /**
     * Compares the build number with CONFLUENCE_5_BUILD_NUMBER. A build number that does not parse
     * counts as 0 and so gives false.
     */
    public static boolean isConfluence5() {
        int build = 0;
        try {
            build = Integer.parseInt(GeneralUtil.getBuildNumber(), 10);
        } catch (NumberFormatException ignored) {
        }
        return build >= CONFLUENCE_5_BUILD_NUMBER;
    }

    /**
     * Returns a JSON array with at most one object; page 42 titled Home gives [{ "id": 42, "name":
     * "Home" }]. A null or zero id, or a page not found, gives []. Only the title is escaped, and
     * the id is written as a bare number.
     */
    public static String getWikiPageAsJson(PageManager pageManager, Long contentId) {
        StringBuilder json = new StringBuilder();
        json.append("[");
        if (contentId != null && contentId != 0) {
            AbstractPage abstractPage = pageManager.getAbstractPage(contentId);
            if (abstractPage != null) {
                json.append("{ \"id\": ")
                        .append(abstractPage.getId()).append(", ").append("\"name\": ").append("\"").append(StringEscapeUtils.escapeJson(abstractPage.getTitle()))
                        .append("\" }");
            }
        }
        json.append("]");
        return json.toString();
    }

    /**
     * Splits on commas, trims each entry, skips blank entries and uses each group as both id and
     * name. For example, "a, ,b" gives [{ "id": "a", "name": "a" },{ "id": "b", "name": "b" }],
     * and blank input gives [].
     */
    public static String getGroupsAsJson(String groups) {
        StringBuilder json = new StringBuilder();
        json.append("[");
        if (StringUtils.isNotBlank(groups)) {
            String[] groupsArray = groups.split(",");
            for (int i = 0; i < groupsArray.length; i++) {
                String group = groupsArray[i].trim();
                if (StringUtils.isNotBlank(group)) {
                    // A length above 1 means an object already follows the opening bracket, so a
                    // separator is needed.
                    if (json.length() > 1) {
                        json.append(",");
                    }
                    json.append("{ \"id\": \"")
                            .append(StringEscapeUtils.escapeJson(group)).append("\", ").append("\"name\": \"").append(StringEscapeUtils.escapeJson(group))
                            .append("\" }");
                }
            }
        }
        json.append("]");
        return json.toString();
    }

    /**
     * Keeps the configured global default locale only if it exactly matches the name of an
     * installed language; otherwise returns en_GB.
     */
    public static String getGlobalDefaultLocaleFromSettings(Settings settings, LanguageManager languageManager) {
        String globalDefaultLocale = settings.getGlobalDefaultLocale();
        boolean localeExists = false;
        for (Language language : languageManager.getLanguages()) {
            if (globalDefaultLocale.equals(language.getName())) {
                localeExists = true;
                break;
            }
        }
        if (!localeExists) {
            globalDefaultLocale = "en_GB";
        }
        return globalDefaultLocale;
    }

    /**
     * Collects the keys of spaces whose description carries the label prefixed with "team:",
     * covering normal and personal spaces, in title order. A leading # is dropped, so "#dev" and
     * "dev" both search for team:dev. An invalid search gives an empty list.
     */
    public static List<String> getSpacesWithLabel(String label, PredefinedSearchBuilder predefinedSearchBuilder,
                                                  SearchManager searchManager) {
        if (StringUtils.startsWith(label, "#")) {
            // remove the first character if it's #
            label = label.substring(1, label.length());
        }
        List<String> spaces = new ArrayList<String>();
        SearchQueryParameters params = new SearchQueryParameters();
        Set<ContentTypeEnum> types = new HashSet<ContentTypeEnum>(
                Arrays.asList(ContentTypeEnum.SPACE_DESCRIPTION, ContentTypeEnum.PERSONAL_SPACE_DESCRIPTION));
        params.setContentTypes(types);
        params.setLabels(new HashSet<String>(Arrays.asList("team:" + label)));
        params.setSort(TitleSort.ASCENDING);
        // Offset 0 with Integer.MAX_VALUE requests every match at once.
        ISearch search = predefinedSearchBuilder.buildSiteSearch(params, 0, Integer.MAX_VALUE);
        try {
            SearchResults searchResults = searchManager.search(search);
            for (SearchResult searchResult : searchResults) {
                spaces.add(searchResult.getSpaceKey());
            }
        } catch (InvalidSearchException ignored) {
        }
        return spaces;
    }

    /**
     * Returns an OR of in-space queries, one per space that getSpacesWithLabel finds, so content
     * in any labelled space matches.
     */
    public static SearchQuery getSpacesWithLabelQuery(String label, PredefinedSearchBuilder predefinedSearchBuilder,
                                                      SearchManager searchManager) {
        if (StringUtils.startsWith(label, "#")) {
            // remove the first character if it's #
            label = label.substring(1, label.length());
        }
        BooleanQueryFactory spaces = new BooleanQueryFactory();
        List<String> spacesWithLabel = getSpacesWithLabel(label, predefinedSearchBuilder, searchManager);
        for (String spaceKey : spacesWithLabel) {
            spaces.addShould(new InSpaceQuery(spaceKey));
        }
        if (spaces.isEmpty()) {
            // if no spaces with label found then search in the label as spaceKey
            return new InSpaceQuery(label);
        } else {
            return spaces.toBooleanQuery();
        }
    }

    /**
     * Loads the Git repository state for SkinCore. An IOException yields null instead of
     * propagating, so callers must handle null.
     */
    public static GitRepositoryState getGitRepositoryState(GitFilenameAware gitFilenameAware) {
        GitRepositoryState gitRepositoryState = null;
        try {
            gitRepositoryState = GitRepositoryState.getGitRepositoryState(SkinCore.class, gitFilenameAware);
        } catch (IOException ignored) {
        }
        return gitRepositoryState;
    }

    /**
     * Returns the page parameter stored under bv.enterprisethme.section, or null when the context
     * or its parameter map is missing. The cast throws if a non-string value is stored there.
     */
    public static String getSectionKey(PageContext pageContext) {
        if (pageContext != null && pageContext.getParams() != null) {
            return (String) pageContext.getParams().get("bv.enterprisethme.section");
        } else {
            return null;
        }
    }

    /**
     * Checks the level first so log4j receives the message only when debug is enabled. The caller
     * has still built the message string either way.
     */
    public static void debug(final Logger logger, final String message) {
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }
    }

    /**
     * Deletes each listed punctuation character instead of escaping it, so "a.b#c" becomes "abc"
     * and different IDs can end up equal. Hyphens, underscores and spaces are kept, and a null id
     * throws NullPointerException.
     */
    public static String removeJqueryMetaCharacters(String id) {
        return (id)
                .replaceAll("\\!", "")
                .replaceAll("\"", "")
                .replaceAll("#", "")
                .replaceAll("\\$", "")
                .replaceAll("%", "")
                .replaceAll("&", "")
                .replaceAll("'", "")
                .replaceAll("\\(", "")
                .replaceAll("\\)", "")
                .replaceAll("\\*", "")
                .replaceAll("\\+", "")
                .replaceAll(",", "")
                .replaceAll("\\.", "")
                .replaceAll("/", "")
                .replaceAll(":", "")
                .replaceAll(";", "")
                .replaceAll("\\<", "")
                .replaceAll("\\=", "")
                .replaceAll("\\>", "")
                .replaceAll("\\?", "")
                .replaceAll("@", "")
                .replaceAll("\\[", "")
                .replaceAll("\\\\", "") // backslash needs two more backslashes...
                .replaceAll("\\]", "")
                .replaceAll("\\^", "")
                .replaceAll("`", "")
                .replaceAll("\\{", "")
                .replaceAll("\\|", "")
                .replaceAll("\\}", "")
                .replaceAll("~", "");
    }
}
