/*
 * Evaluates the skin's own conditions on a wiki server with an administrator, two spaces and a
 * page in ENG. The conditions follow the licence, the global and space theme, a space's design,
 * dark features and the stored theme configuration. Each test sets the state it needs through
 * commands, and most reset what they switch on. The expected values show that this server refuses
 * the licence.
 */
package net.renveno.confluence.skin.core.conditions;

import static org.junit.Assert.assertEquals;

import com.atlassian.cache.CacheManager;

import net.renveno.confluence.skin.core.themeconfig.ThemeConfigurationManager;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class SkinConditionsTest {

    private static final String CORE = "net.renveno.confluence.skin.core:";
    private static final String CONDITIONS = "condition net.renveno.confluence.skin.core.conditions.";

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice");
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Docs");
        server.run("space ENG Engineering");
        server.run("page ENG \"Start\" = <p>e</p>");
    }

    @Test
    public void licenceConditionsSayNoBecauseTheLicenceIsRefused() throws Exception {
        // Both forms answer false; the URL-reading form also adds its verdict as a parameter.
        assertEquals("false", server.run(CONDITIONS + "LicenseCondition"));
        assertEquals("false {bvEnterpriseThemeLicense=false}", server.run(CONDITIONS + "urlreading.LicenseUrlReadingCondition"));
    }

    @Test
    public void themeActivatedConditionsFollowTheGlobalAndTheSpaceTheme() throws Exception {
        // Empty theme keys clear the global and the ENG theme, so the test starts with neither
        // set.
        server.run("theme \"\"");
        server.run("theme ENG \"\"");
        assertEquals("false", server.run(CONDITIONS + "ThemeActivatedGlobalCondition"));
        assertEquals("false", server.run(CONDITIONS + "ThemeActivatedInSpaceCondition"));
        // With only ENG on the theme, the space condition turns true while the global one stays
        // false, and the URL-reading form reports the same.
        server.run("theme ENG " + CORE + "RenvenoCore400");
        assertEquals("false", server.run(CONDITIONS + "ThemeActivatedGlobalCondition"));
        assertEquals("true", server.run(CONDITIONS + "ThemeActivatedInSpaceCondition"));
        assertEquals("false {bvThemeActivatedGlobalUrlReadingCondition=false}",
                server.run(CONDITIONS + "urlreading.ThemeActivatedGlobalUrlReadingCondition"));
        server.run("theme " + CORE + "RenvenoCore400");
        assertEquals("true", server.run(CONDITIONS + "ThemeActivatedGlobalCondition"));
        assertEquals("true {bvThemeActivatedGlobalUrlReadingCondition=true}",
                server.run(CONDITIONS + "urlreading.ThemeActivatedGlobalUrlReadingCondition"));
    }

    @Test
    public void skinConditionsReadTheDesignOfTheSpace() throws Exception {
        server.run("action setspacedesign key=ENG designKey=" + CORE + "bernina");
        // Bernina counts as a look-and-feel skin with search on the left; small has neither.
        assertEquals("true", server.run(CONDITIONS + "ConfluenceLookAndFeelSkinCondition"));
        assertEquals("true", server.run(CONDITIONS + "HasLeftSearchCondition"));
        server.run("action setspacedesign key=ENG designKey=" + CORE + "small");
        assertEquals("false", server.run(CONDITIONS + "ConfluenceLookAndFeelSkinCondition"));
        assertEquals("false", server.run(CONDITIONS + "HasLeftSearchCondition"));
        // The dark feature puts search on the left whatever the design says; it is switched off
        // again afterwards.
        server.run("feature bv.skin.core.header.search.left on");
        assertEquals("true", server.run(CONDITIONS + "HasLeftSearchCondition"));
        server.run("feature bv.skin.core.header.search.left off");
    }

    @Test
    public void advancedSettingConditionReadsTheThemeConfiguration() throws Exception {
        // The language selector setting is on by default; an unknown setting name answers false
        // rather than failing.
        assertEquals("true", server.run(CONDITIONS + "ThemeAdvancedSettingCondition theme-setting=true_false_language_selector"));
        assertEquals("false", server.run(CONDITIONS + "ThemeAdvancedSettingCondition theme-setting=true_false_unknown"));
        try {
            // Without the theme-setting parameter the condition is refused at set-up with exactly
            // this message, trailing space included.
            server.run(CONDITIONS + "ThemeAdvancedSettingCondition");
            throw new AssertionError("a condition without its setting was accepted");
        } catch (com.atlassian.plugin.PluginParseException e) {
            assertEquals("Missing <theme-setting> element. ", e.getMessage());
        }
        // a configuration stored with a space entry only, read anew: ENG falls back to the defaults
        String key = "net.renveno.confluence.skin.core.themeconfig.ThemeConfigGlobalAction";
        // Stores a configuration whose only map entry is DOC, with empty style and true/false
        // settings.
        server.run("bandana " + key + " " + key + " = <net.renveno.confluence.skin.core.ThemeConfiguration><themeConfigurationMaps>"
                + "<entry><string>DOC</string><net.renveno.confluence.skin.core.ThemeConfigurationMap><cssStyle/><trueFalseConfig/>"
                + "</net.renveno.confluence.skin.core.ThemeConfigurationMap></entry></themeConfigurationMaps></net.renveno.confluence.skin.core.ThemeConfiguration>");
        // Clearing the manager's cache, named after its class plus ".cache", makes the next
        // evaluation read the stored configuration anew.
        server.bean(CacheManager.class).getCache(ThemeConfigurationManager.class.getName() + ".cache").removeAll();
        assertEquals("true", server.run(CONDITIONS + "ThemeAdvancedSettingCondition theme-setting=true_false_language_selector"));
    }
}
