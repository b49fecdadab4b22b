/*
 * Renders the language dropdown macros inside one shared WikiServer and checks the HTML they
 * produce. The language code picks each tab's title, showLanguageCountry adds the country, and the
 * en_GB tab is marked current_lang. A code that names no installed language renders a warning that
 * lists the installed ones.
 */
package net.renveno.confluence.skin.core.macros.language.dropdown;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class LanguageDropDownTest {

    private static WikiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("login alice");
        server.run("space DOC Documentation");
    }

    /**
     * Builds the storage-format XML of one gu-language-dropdown macro; more is inserted raw as
     * extra parameter elements, and body becomes its rich-text body.
     */
    private static String language(String lang, String more, String body) {
        return "<ac:structured-macro ac:name=\"gu-language-dropdown\"><ac:parameter ac:name=\"lang\">" + lang + "</ac:parameter>" + more
                + "<ac:rich-text-body>" + body + "</ac:rich-text-body></ac:structured-macro>";
    }

    @Test
    public void languageTabsAreTitledByTheLanguageAndMarkTheUsersOwn() throws Exception {
        server.run("page DOC \"Languages\" = <ac:structured-macro ac:name=\"language-dropdowns\"><ac:parameter ac:name=\"id\">l1</ac:parameter>"
                + "<ac:parameter ac:name=\"contentCssClass\">mine</ac:parameter><ac:rich-text-body>" + language("en_GB", "", "<p>Hello</p>")
                + language("de_DE", "<ac:parameter ac:name=\"showLanguageCountry\">true</ac:parameter>", "")
                + "</ac:rich-text-body></ac:structured-macro>");
        String view = server.run("view DOC \"Languages\"");
        // The outer macro's id parameter becomes the id of the wrapping div.
        assertTrue(view, view.startsWith("<div id=\"l1\" class=\"gu-dropdowns gu-tabs-dropdown gu-language-tabs\""));
        assertTrue(view, view.contains("<div class=\"gu-tab current_lang\">\n<div class=\"gu-tab-title\">English</div>\n<div class=\"gu-tab-pane\"><p>Hello</p></div>"));
        // The de_DE tab has an empty body, which renders as a paragraph holding only a line break.
        assertTrue(view, view.contains("<div class=\"gu-tab-title\">Deutsch (Deutschland)</div>\n<div class=\"gu-tab-pane\"><p><br /></p></div>"));
    }

    @Test
    public void anUnknownLanguageGivesTheWarningWithTheInstalledOnes() throws Exception {
        // xx_YY is not an installed language, so the macro renders a titled warning macro instead
        // of a tab.
        String view = server.run("macro gu-language-dropdown lang=xx_YY = <p>x</p>");
        assertTrue(view, view.contains("<ac:parameter ac:name=\"title\">Language dropdown</ac:parameter>"));
        assertTrue(view, view.contains("Please specify a language, like: en_GB, de_DE, fr_FR"));
    }
}
