/*
 * Drives the skin's layout macros through one shared WikiServer by running text commands and
 * checking the HTML that comes back. The start method builds every fixture once: two image files
 * and a text file in a temporary folder, users bob and alice, bob's personal space, and the DOC
 * space with Target and Home pages, and it leaves alice logged in. All tests reuse that server, so
 * the logged-in user and module state carry over from test to test; tests that log out or disable
 * a module put things back in a finally block. Several tests view a page before calling a macro so
 * that the macro renders with that page as its context. The tab helper builds the storage markup
 * that the tabs and dropdowns macros read.
 */
package net.renveno.confluence.skin.core.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class LayoutMacrosTest {

    /**
     * Base64 bytes that start writes to disk as both a.png and b.png, so the two attachments
     * differ only in name and sorting can depend only on the file name.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private static WikiServer server;
    /**
     * Temporary folder for the attachment files, created once per class in start and read by later
     * attach commands.
     */
    private static File files;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        files = Files.createTempDirectory("layout").toFile();
        Files.write(new File(files, "a.png").toPath(), Base64.getDecoder().decode(PNG));
        Files.write(new File(files, "b.png").toPath(), Base64.getDecoder().decode(PNG));
        Files.write(new File(files, "notes.txt").toPath(), "notes".getBytes());
        // Bob is created and logged in before ~bob is made, so he is that space's creator; the
        // space-logo and space-information tests expect his avatar and full name.
        server.run("user bob Bob Builder");
        server.run("login bob");
        server.run("space ~bob Bob Builder");
        server.run("user alice Alice Example");
        // Alice gets admin rights and stays logged in for every later test; any test that logs out
        // logs her back in before it ends.
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("page DOC \"Target\" = <p>Target</p>");
        server.run("page DOC \"Home\" = <p>Welcome</p>");
    }

    /**
     * Wraps a body in a tab structured macro with the given title; an empty body gives a tab that
     * the tabs macro drops from its output.
     */
    private static String tab(String title, String body) {
        return "<ac:structured-macro ac:name=\"tab\"><ac:parameter ac:name=\"title\">" + title
                + "</ac:parameter><ac:rich-text-body>" + body + "</ac:rich-text-body></ac:structured-macro>";
    }

    @Test
    public void tabsRenderTheirTabsAndTabsNestedInATabAndDropEmptyTabs() throws Exception {
        String inner = "<ac:structured-macro ac:name=\"tabs\"><ac:parameter ac:name=\"id\">inner</ac:parameter><ac:rich-text-body>"
                + tab("Inner", "<p>Deep</p>") + "</ac:rich-text-body></ac:structured-macro>";
        // The outer tabs macro holds three tabs: One, which contains a nested tabs macro with id
        // inner; Two; and Empty, which has no body.
        server.run("page DOC \"Tabs\" = <ac:structured-macro ac:name=\"tabs\"><ac:parameter ac:name=\"id\">outer</ac:parameter><ac:rich-text-body>"
                + tab("One", "<p>First</p>" + inner) + tab("Two", "<p>Second</p>") + tab("Empty", "") + "</ac:rich-text-body></ac:structured-macro>");
        String view = server.run("view DOC \"Tabs\"");
        // The output starts with the outer container, whose id comes from the id parameter; more
        // classes follow in the class list, so only this prefix is checked.
        assertTrue(view, view.startsWith("<div id=\"outer\" class=\"gu-tabs gu-tabs-tabs "));
        assertTrue(view, view.contains("<div class=\"gu-tab-pane\"><p>First</p><div id=\"inner\" class=\"gu-tabs gu-tabs-tabs "));
        // Inside the nested tabs, each title div is followed by its pane after a single newline.
        assertTrue(view, view.contains("<div class=\"gu-tab-title\">Inner</div>\n<div class=\"gu-tab-pane\"><p>Deep</p></div>"));
        assertTrue(view, view.contains("<div class=\"gu-tab-title\">Two</div>"));
        // A tab with an empty body leaves neither its title nor a pane behind.
        assertFalse(view, view.contains("Empty"));
        // A tabs macro with no body at all renders as the empty string.
        assertEquals("", server.run("macro tabs ="));
    }

    @Test
    public void blockShowsThePanelBoxOfTheSpaceDesignAndNothingForAnEmptyBody() throws Exception {
        // Viewing Home sets the page context, and the block reads the space design from it; the
        // skin-bernina class in the expected output comes from that design.
        server.run("view DOC \"Home\"");
        // headerButtonText is a message key, and it renders as Theme; headerButtonIconFont becomes
        // the class of a span before the button text.
        String view = server.run("macro gu-block title=News headerButtonShow=true headerButtonText=gu.addon.name headerButtonLink=/x headerButtonIconFont=icon-star contentType=news = <p>Body</p>");
        assertTrue(view, view.startsWith("<div id=\"Blockelement_"));
        assertTrue(view, view.contains("class=\"block-element skin-bernina \" data-content-type=\"news\">\n<div class=\"block-element-header\"><span class=\"block-element-title\">News</span>"
                + " <a class=\"block-element-header-button \" href=\"/x\" style=\"\"><span class=\"icon-star\"></span> Theme</a></div>\n<div class=\"block-element-content \"><p>Body</p></div>"));
        // With design=normal the style value is added as a block-element-<style> class, and
        // bt_set_1 is used when no style is given.
        assertTrue(server.run("macro gu-block design=normal style=bt_set_2 = <p>x</p>").contains("class=\"block-element normal block-element-bt_set_2 \""));
        assertTrue(server.run("macro gu-block design=normal = <p>x</p>").contains("class=\"block-element normal block-element-bt_set_1 \""));
        // An empty body gives no output, even when a title is set.
        assertEquals("", server.run("macro gu-block title=Empty ="));
    }

    @Test
    public void bottomSectionsShowAttachmentsCommentsAndLabelsOnlyWhenTheDesignsSkinSaysSo() throws Exception {
        // A new space keeps its default design, and under that design the attachment, comment and
        // label macros render nothing.
        server.run("space SEC Sections");
        server.run("page SEC \"Bottom\" = <p>Top</p><ac:structured-macro ac:name=\"gu-page-attachment\"/>"
                + "<ac:structured-macro ac:name=\"gu-page-comments\"/><ac:structured-macro ac:name=\"gu-page-label-editor\"/>");
        // One image and one text file are attached, and both must appear in the attachment list.
        server.run("attach SEC \"Bottom\" " + new File(files, "a.png"));
        server.run("attach SEC \"Bottom\" " + new File(files, "notes.txt"));
        server.run("comment SEC \"Bottom\" = <p>First</p>");
        server.run("comment SEC \"Bottom\" = <p>Second</p>");
        server.run("label SEC \"Bottom\" alpha");
        server.run("label SEC \"Bottom\" beta");
        // Before the design changes, only the page's own paragraph is rendered.
        assertEquals("<p>Top</p>", server.run("view SEC \"Bottom\""));
        // Switching SEC to the small design turns on all three bottom sections.
        server.run("action setspacedesign key=SEC designKey=net.renveno.confluence.skin.core:small");
        String view = server.run("view SEC \"Bottom\"");
        // The pattern requires, in this order: the attachments, then the comments with their
        // author and in the order they were made, then the labels alpha and beta, ending with a
        // newline after the closing div.
        assertTrue(view, view.matches("(?s)<p>Top</p><div class=\"gu-page-attachments\">\n<div class=\"gu-page-attachment\"><a href=\"[^\"]*/a.png[^\"]*\">a.png</a>"
                + ".*notes.txt</a>.*<div class=\"gu-page-comments\">.*Alice Example.*<p>First</p>.*<p>Second</p>.*"
                + "<div class=\"gu-page-labels\">\n<span class=\"gu-page-label\">alpha</span>\n<span class=\"gu-page-label\">beta</span>\n</div>\n"));
    }

    @Test
    public void spaceInformationShowsTheLogoInTheDesignsPanel() throws Exception {
        // For the personal space ~bob, the logo is the creator's default profile picture linked to
        // the space, and the title is the space name.
        assertTrue(server.run("macro bv-space-information spaceKey=~bob").startsWith("<div class=\"bv-space-information skin-bernina\">\n"
                + "<a href=\"http://localhost:8090/display/~bob\"><img src=\"http://localhost:8090/images/icons/profilepics/default.svg\" alt=\"\" /></a>\n"
                + "<span class=\"bv-space-information-title\">Bob Builder</span>"));
        assertTrue(server.run("macro bv-space-information spaceKey=DOC hideGlobalLogo=false").contains("<span class=\"bv-space-information-title\">Documentation</span>"));
        // For the global space DOC the macro renders nothing unless hideGlobalLogo=false is given,
        // as the call above shows.
        assertEquals("", server.run("macro bv-space-information spaceKey=DOC"));
    }

    @Test
    public void dropdownsTakeTheDropdownThemeUnlessOneIsGiven() throws Exception {
        String tabs = tab("A", "<p>a</p>") + tab("B", "<p>b</p>");
        // Without a theme parameter, dropdowns uses the dropdown theme class; the next assertions
        // show that a given theme becomes gu-tabs-<theme> instead.
        String view = server.run("macro dropdowns id=d1 = " + tabs);
        assertTrue(view, view.startsWith("<div id=\"d1\" class=\"gu-dropdowns gu-tabs-dropdown "));
        // Each tab gives one title element, so two tabs give two matches.
        assertEquals(2, StringUtils.countMatches(view, "gu-tab-title"));
        assertTrue(server.run("macro dropdowns theme=pills = " + tabs).contains("gu-tabs-pills"));
    }

    @Test
    public void buttonLinksToAUrlOrToAPageAndLinksTakeTheSpaceLinkColour() throws Exception {
        // For a button, link_color becomes the background colour in the style attribute; trim
        // removes the whitespace around the markup before the exact comparison.
        assertEquals("<a href=\"https://example.org\" class=\"gu-button \" style=\"background-color: #ff0000; \">Docs</a>",
                server.run("macro button-theme title=Docs link=https://example.org link_color=#ff0000").trim());
        // The icon attachment is looked up on the context page, so a.png is attached to Home and
        // Home is viewed before the macro runs.
        server.run("attach DOC \"Home\" " + new File(files, "a.png"));
        server.run("view DOC \"Home\"");
        assertTrue(server.run("macro button-theme title=Icon buttonIconAttachment=a.png").contains("<img src=\"http://localhost:8090/download/attachments/"));
        // The expected colour is read from DOC's colour scheme, not written as a fixed value, so
        // the assertion matches whatever scheme the server holds.
        String linkColour = server.bean(ColourSchemeManager.class).getSpaceColourScheme("DOC").get("property.style.linkcolour");
        // link_or_button=link switches to the gu-link class with a text colour, and
        // contentLink=Target is resolved as a page title in the context space.
        assertEquals("<a href=\"http://localhost:8090/display/DOC/Target\" class=\"gu-link \" style=\"color: " + linkColour + "; \">Target</a>",
                server.run("macro button-theme title=Target contentLink=Target link_or_button=link").trim());
        // A SPACE:title reference to a page that does not exist leaves the href empty instead of
        // failing the render.
        assertTrue(server.run("macro button-theme title=X contentLink=DOC:Missing").contains("<a href=\"\""));
    }

    @Test
    public void addButtonShowsOnlyToUsersWhoMayEditASpace() throws Exception {
        // The class parameter is placed between gu-button and bv-create-button; no target was
        // given, so the href is empty.
        assertEquals("<a href=\"\" class=\"gu-button primary bv-create-button\" style=\"\">New</a>",
                server.run("macro gu-button-add class=primary title=New").trim());
        // After logout the user may not edit any space, so the button renders nothing; finally
        // logs alice back in so the tests that follow still run as her.
        server.run("logout");
        try {
            assertEquals("", server.run("macro gu-button-add title=New"));
        } finally {
            server.run("login alice");
        }
    }

    @Test
    public void pageTitleShowsOnlyForTheUsersLanguageAndWhenItDiffersFromThePageTitle() throws Exception {
        server.run("view DOC \"Home\"");
        // The whole argument is quoted so the title keeps its spaces; the ampersand comes out
        // escaped as an entity.
        assertEquals("<div class='gu-pagetitle'>Hello &amp; welcome</div>", server.run("macro page-title lang=en_US \"title=Hello & welcome\""));
        // de does not match the user's en_US language, so nothing is shown.
        assertEquals("", server.run("macro page-title lang=de title=Hallo"));
        // en matches the user's language, but home equals the page title Home apart from case, so
        // nothing is shown.
        assertEquals("", server.run("macro page-title lang=en title=home"));
    }

    @Test
    public void quickLinkPointsAnchorsAtThePageAndRefusesABadColour() throws Exception {
        server.run("view DOC \"Home\"");
        // An anchor link gets the context page title as a prefix, so #Intro on Home becomes
        // #Home-Intro; openInNewTab adds target _blank.
        String view = server.run("macro bv-quicklink title=Intro link=#Intro color=#00ff00 iconFont=aui-icon openInNewTab=true");
        assertTrue(view, view.startsWith("<a class=\"bv-quicklink\" href=\"#Home-Intro\" target=\"_blank\" id=\"QuickLinkMacro_"));
        assertTrue(view, view.contains("style=\"background-color: #00ff00\">\n<span class=\"aui-icon\"></span>"));
        // A bare image name resolves to the quicklink images that the plugin ships as a download
        // resource.
        assertTrue(server.run("macro bv-quicklink image=arrow.png")
                .contains("<img src=\"http://localhost:8090/download/resources/net.renveno.confluence.skin.core/img-core/quicklink/arrow.png\""));
        // green is not a #-prefixed hex value, so the macro returns the error text in place of the
        // link.
        assertTrue(server.run("macro bv-quicklink color=green").contains("The colour is not a valid hex colour."));
    }

    @Test
    public void rotatingImageShowsThePagesImagesInOrderOrOneOfThem() throws Exception {
        server.run("page DOC \"Gallery\" = <p>Gallery</p>");
        // The files are attached in the order b, a, text, so sortBy=name has to reorder the two
        // images.
        for (String file : new String[]{"b.png", "a.png", "notes.txt"}) {
            server.run("attach DOC \"Gallery\" " + new File(files, file));
        }
        // fadeDuration is written out as the data-timeout attribute.
        String view = server.run("macro rotating-image sortBy=name fadeDuration=2000");
        assertTrue(view, view.startsWith("<div class=\"gu-rotating-image\" data-fx=\"fade\" data-timeout=\"2000\""));
        assertTrue(view, view.indexOf("/a.png") > 0 && view.indexOf("/a.png") < view.indexOf("/b.png"));
        // The text attachment is not an image, so it is left out of the rotation.
        assertFalse(view, view.contains("notes.txt"));
        String reversed = server.run("macro rotating-image sortBy=name reverse=true");
        assertTrue(reversed, reversed.indexOf("/b.png") < reversed.indexOf("/a.png"));
        // mode=static renders exactly one image from the page.
        assertEquals(1, StringUtils.countMatches(server.run("macro rotating-image mode=static"), "<img src='http://localhost:8090/download/attachments/"));
        // Target has no attachments, so once it is the viewed page the macro renders nothing.
        server.run("view DOC \"Target\"");
        assertEquals("", server.run("macro rotating-image"));
    }

    @Test
    public void spaceLogoShowsTheCreatorsAvatarForAPersonalSpaceAndHidesTheGlobalLogo() throws Exception {
        // For a personal space the logo is the creator's avatar, titled with his full name and
        // linked to the space.
        assertEquals("<div class=\"logo-block logo-block-personal\"><a href=\"http://localhost:8090/display/~bob\">"
                        + "<img src=\"http://localhost:8090/images/icons/profilepics/default.svg\" title=\"Bob Builder\" alt=\"\" /></a></div>",
                server.run("macro space-logo spaceKey=~bob").trim());
        // For a global space the global logo is hidden by default, so the output is empty.
        assertEquals("", server.run("macro space-logo spaceKey=DOC"));
        assertTrue(server.run("macro space-logo spaceKey=DOC hideGlobalLogo=false").contains("src=\"http://localhost:8090/images/logo/confluence-logo.png\" title=\"Documentation\""));
        // An unknown space key gives empty output rather than an error.
        assertEquals("", server.run("macro space-logo spaceKey=NONE"));
    }

    @Test
    public void spaceShortcutRendersItsSoyTemplateWithTheTitleText() throws Exception {
        assertEquals("<span class=\"space-shortcuts\">Space shortcuts</span>", server.run("macro space-shortcut"));
    }

    @Test
    public void spaceShortcutShowsItsErrorTextWhenItsTemplateIsMissing() throws Exception {
        // Disables the plugin module that provides the space-shortcut soy template, so rendering
        // fails and the macro returns its fixed error text; finally re-enables the module so later
        // renders on the shared server can find the template.
        AbstractModuleDescriptor<?> soy = server.bean(PluginAccessor.class).getPluginModule("net.renveno.confluence.skin.core:spaceshortuct-macro-resources");
        soy.disabled();
        try {
            assertEquals("error during rendering", server.run("macro space-shortcut"));
        } finally {
            soy.enabled();
        }
    }

    @Test
    public void tearOffCalendarTakesTheMonthByNumberOrNameAndRefusesOthers() throws Exception {
        // Month number 3 maps to the name March, and color_header_background sets the background
        // of the month bar.
        assertEquals("<div class=\"tear-off-calendar\">\n<div class=\"tear-off-calendar-month\" style=\"background-color: #c00; \">March</div>\n"
                + "<div class=\"tear-off-calendar-day\">14</div>\n</div>", server.run("macro tear-off-calendar month=3 day=14 color_header_background=#c00").trim());
        // A lower-case English month name is accepted, and its capitalised form is displayed.
        assertTrue(server.run("macro tear-off-calendar month=december day=24").contains(">December</div>\n<div class=\"tear-off-calendar-day\">24</div>"));
        // The capitalised name March is refused, so month names must be given in lower case.
        assertTrue(server.run("macro tear-off-calendar month=March").contains("Invalid month: March"));
        // 13 is outside the months 1 to 12 and is refused with the same error text.
        assertTrue(server.run("macro tear-off-calendar month=13").contains("Invalid month: 13"));
    }
}
