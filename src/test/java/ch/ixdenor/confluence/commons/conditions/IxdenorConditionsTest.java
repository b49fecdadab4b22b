/*
 * Checks the shared web conditions against one running wiki server. Each condition is built from
 * its class name and parameters through a text command. The expected output is its verdict;
 * URL-reading conditions also print the query parameters they add, in braces. All tests share the
 * server set up once, so plugins, features, login or themes a test changes stay changed for the
 * others unless it resets them.
 */
package ch.ixdenor.confluence.commons.conditions;

import static org.junit.Assert.assertEquals;

import com.atlassian.confluence.themes.ThemeManager;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class IxdenorConditionsTest {

    /**
     * Class-name prefixes for the two condition packages; each test appends the class name and its
     * parameters.
     */
    private static final String WEB = "condition ch.ixdenor.commons.atlassian.web.conditions.";
    private static final String CONFLUENCE = "condition ch.ixdenor.confluence.commons.conditions.";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice");
        server.run("login alice");
        server.run("space DOC Docs");
        server.run("page DOC \"Home\" = <p>d</p>");
    }

    @Test
    public void buildNumberConditionsCompareTheServersBuildNumber() throws Exception {
        // The server reports build 8804, as the URL-reading output below shows. The range 8000 to
        // 8804 therefore includes it, while a minimum of 8805 or a maximum of 8803 excludes it.
        assertEquals("true", server.run(WEB + "BuildNumberCondition minBuildNumber=8000 maxBuildNumber=8804"));
        assertEquals("false", server.run(WEB + "BuildNumberCondition minBuildNumber=8805"));
        assertEquals("true", server.run(CONFLUENCE + "BuildNumberCondition maxBuildNumber=8804"));
        assertEquals("false", server.run(CONFLUENCE + "BuildNumberCondition maxBuildNumber=8803"));
        assertEquals("true {build-number=8804}", server.run(WEB + "urlreading.BuildNumberUrlReadingCondition minBuildNumber=8804"));
        assertEquals("false {build-number=8804}", server.run(WEB + "urlreading.BuildNumberUrlReadingCondition maxBuildNumber=8000"));
        try {
            // A minimum that is not an integer must be refused while the condition is set up, with
            // exactly this message.
            server.run(CONFLUENCE + "BuildNumberCondition minBuildNumber=8.8");
            throw new AssertionError("a build number that is no number was accepted");
        } catch (com.atlassian.plugin.PluginParseException e) {
            assertEquals("Invalid min build number, check plugin configuration.", e.getMessage());
        }
    }

    @Test
    public void pluginEnabledConditionsAskForThePlugin() throws Exception {
        // The plugin under test is installed, so its own key counts as enabled; the other key
        // counts only once the plugin command below installs it.
        assertEquals("true", server.run(WEB + "PluginEnabledCondition plugin-key=net.renveno.confluence.skin.core"));
        assertEquals("false", server.run(CONFLUENCE + "PluginEnabledCondition plugin-key=com.k15t.scroll.scroll-pdf"));
        assertEquals("false {655221=false}", server.run(WEB + "urlreading.PluginEnabledUrlReadingCondition plugin-key=com.k15t.scroll.scroll-pdf"));
        server.run("plugin com.k15t.scroll.scroll-pdf 4.0");
        assertEquals("true", server.run(WEB + "PluginEnabledCondition plugin-key=com.k15t.scroll.scroll-pdf"));
        assertEquals("true", server.run(CONFLUENCE + "PluginEnabledCondition plugin-key=com.k15t.scroll.scroll-pdf"));
        assertEquals("true {655221=true}", server.run(WEB + "urlreading.PluginEnabledUrlReadingCondition plugin-key=com.k15t.scroll.scroll-pdf"));
    }

    @Test
    public void darkFeatureAndLoginConditions() throws Exception {
        String urlReading = WEB + "urlreading.DarkFeatureEnabledUrlReadingCondition key=bv.skin.core.short.languages";
        String live = CONFLUENCE + "urlreading.DarkFeatureEnabledCondition key=bv.skin.core.short.languages";
        assertEquals("false {key=false}", server.run(urlReading));
        assertEquals("false {key=false}", server.run(live));
        // Both variants follow the dark feature; it is switched off again at the end so later
        // tests see it off.
        server.run("feature bv.skin.core.short.languages on");
        assertEquals("true {key=true}", server.run(urlReading));
        assertEquals("true {key=true}", server.run(live));
        server.run("feature bv.skin.core.short.languages off");

        assertEquals("true {bvUserLoggedIn=true}", server.run(CONFLUENCE + "urlreading.user.UserLoggedInCondition"));
        // After logout the URL-reading condition adds no parameter; the login that follows
        // restores the user for the other tests.
        server.run("logout");
        assertEquals("false {}", server.run(CONFLUENCE + "urlreading.user.UserLoggedInCondition"));
        server.run("login alice");
    }

    @Test
    public void enterpriseThemeConditionLooksForThePluginsThemeSpaceFirst() throws Exception {
        assertEquals("false", server.run(CONFLUENCE + "EnterpriseThemeActivateCondition"));
        server.run("theme net.renveno.confluence.skin.core:RenvenoCore400");
        assertEquals("true", server.run(CONFLUENCE + "EnterpriseThemeActivateCondition"));
        // Registers a second theme so it can be assigned to DOC. With it set there the condition
        // answers false, although the global theme is still the plugin's own.
        server.bean(ThemeManager.class).registerTheme("other.theme:OtherTheme", () -> "OtherTheme");
        server.run("theme DOC other.theme:OtherTheme");
        assertEquals("false", server.run(CONFLUENCE + "EnterpriseThemeActivateCondition"));
    }
}
