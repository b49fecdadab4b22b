/*
 * Checks the content macros end to end on one shared server: attachment list, blog navigation,
 * blog tree, favourites, the recently updated and recently worked on boxes, the random user list
 * and team calendar events. Setup writes four small files to a temporary folder, creates three
 * users and spaces DOC and NEWS, and posts First, Second and Third to NEWS, Second holding a next
 * and a prev blog-navigation macro. macro builds storage-format markup for page bodies, and attach
 * uploads a file to the DOC page Files. Tests that switch to bob log alice back in, since the
 * others expect her.
 */
package net.renveno.confluence.skin.core.macros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class ContentMacrosTest {

    private static WikiServer server;
    private static File files;
    /**
     * Id of Third, the newest post from setup; the blog tree test also derives First's id from it.
     */
    private static String newestPost;

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        files = Files.createTempDirectory("content").toFile();
        // The contents differ in length so sorting by size has a fixed order: 5, 20, 3 and 1
        // bytes.
        for (String[] file : new String[][]{{"notes.txt", "hello"}, {"report.txt", "a much longer report"}, {"data.csv", "abc"}, {"image.png", "x"}}) {
            Files.write(new File(files, file[0]).toPath(), file[1].getBytes());
        }
        server.run("user alice Alice Example");
        server.run("user bob Bob Builder");
        server.run("user carol Carol Singer");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("space NEWS News");
        server.run("blog NEWS \"First\" = <p>One</p>");
        // Second's body is a next and a prev navigation macro in that order, so its view shows
        // both links.
        server.run("blog NEWS \"Second\" = " + macro("blog-navigation", "dir", "next") + macro("blog-navigation", "dir", "prev"));
        // substring(5) strips the reply prefix before the new post's id.
        newestPost = server.run("blog NEWS \"Third\" = <p>Three</p>").substring(5);
    }

    /**
     * params alternates name and value and is inserted without escaping; an odd count throws at
     * params[i + 1]. For example macro("blog-tree", "spaces", "NEWS") gives one ac:parameter named
     * spaces holding NEWS.
     */
    private static String macro(String name, String... params) {
        StringBuilder out = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (int i = 0; i < params.length; i += 2) {
            out.append("<ac:parameter ac:name=\"").append(params[i]).append("\">").append(params[i + 1]).append("</ac:parameter>");
        }
        return out.append("</ac:structured-macro>").toString();
    }

    private static String attach(String file) throws Exception {
        // Uploads the file's current contents, so attaching the same name again adds a new
        // version.
        return server.run("attach DOC \"Files\" " + new File(files, file));
    }

    @Test
    public void attachmentListFiltersSortsAndCapsTheLatestVersions() throws Exception {
        // The page is created with the list macro before any file exists; patterns keep .txt and
        // .csv, sorted by size and capped at 2.
        String filesId = server.run("page DOC \"Files\" = " + macro("attachment-list", "patterns", ".*\\.txt, .*\\.csv", "sortBy", "size", "max", "2")).substring(5);
        for (String file : new String[]{"notes.txt", "report.txt", "data.csv", "image.png"}) {
            attach(file);
        }
        // The rewritten notes.txt is 36 bytes, so only that latest version is listed, first ahead
        // of report.txt at 20, and data.csv at 3 falls outside the top two.
        Files.write(new File(files, "notes.txt").toPath(), "hello, a longer version of the notes".getBytes());
        attach("notes.txt");
        String view = server.run("view DOC \"Files\"");
        assertTrue(view, view.matches("(?s).*>notes.txt</a>\\s*<span class=\"size\">36 bytes.*>report.txt</a>.*"));
        assertFalse(view, view.contains("data.csv"));
        // Without patterns all four files are listed by name, and the creator is shown.
        String byName = server.run("macro attachment-list sortBy=name showFilesize=false showCreationDate=false");
        assertTrue(byName, byName.matches("(?s).*data.csv.*image.png.*notes.txt.*report.txt.*<span class=\"creator\">Alice Example.*"));
        // An invalid regular expression is reported in the output by its exception name.
        assertTrue(server.run("macro attachment-list \"patterns=[\"").contains("PatternSyntaxException"));
        server.run("group editors alice");
        // With the page restricted to editors, bob must not see its attachments even when naming
        // the page by contentId.
        server.run("restrict DOC \"Files\" editors");
        server.run("login bob");
        server.run("view NEWS \"First\"");
        assertFalse(server.run("macro attachment-list contentId=" + filesId).contains("notes.txt"));
        server.run("login alice");
    }

    @Test
    public void blogNavigationLinksTheNextAndThePreviousPost() throws Exception {
        String view = server.run("view NEWS \"Second\"");
        // On Second the next link goes to Third and the prev link to First.
        assertTrue(view, view.matches("(?s)<div class=\"blog-navigation next\"><a href=\"[^\"]*/Third\">Third</a>.*"
                + "<div class=\"blog-navigation prev\"><a href=\"[^\"]*/First\">First</a>.*"));
        server.run("view NEWS \"First\"");
        // First is the oldest post, so its prev link renders nothing.
        assertEquals("", server.run("macro blog-navigation dir=prev"));
    }

    @Test
    public void blogTreeGivesTheNewestPostOfTheSpaceOrTheCurrentPost() throws Exception {
        server.run("page DOC \"Tree\" = " + macro("blog-tree", "spaces", "NEWS"));
        assertEquals("<div class=\"bv-blogtree-macro\" data-newestblogid=\"" + newestPost + "\" data-spacekey=\"NEWS\" ></div>",
                server.run("view DOC \"Tree\""));
        // With a page current and no spaces the macro renders nothing, and @parent is rejected as
        // unsupported.
        assertEquals("", server.run("macro blog-tree"));
        assertTrue(server.run("macro blog-tree spaces=@parent").contains("Unsupported space: @parent"));
        server.run("view NEWS \"First\"");
        // With First current the macro gives First's own id, not the space's newest: the three
        // posts got consecutive ids, so it is newestPost minus 2.
        assertTrue(server.run("macro blog-tree").contains("data-newestblogid=\"" + (Long.parseLong(newestPost) - 2) + "\""));
    }

    @Test
    public void favouritesAreTheUsersOwnFavouritePagesAndPostsInTheBoxAndThePanel() throws Exception {
        server.run("page DOC \"Guide\" = <p>Guide</p>");
        server.run("page DOC \"Other\" = <p>Other</p>");
        // Both spellings my:favourite and my:favorite count; the plain label favourite on Other
        // does not.
        server.run("label DOC \"Guide\" my:favourite");
        server.run("label NEWS \"Third\" my:favorite");
        server.run("label DOC \"Other\" favourite");
        server.run("page DOC \"Favourites\" = " + macro("bv-favpages-box", "title", "Mine"));
        String view = server.run("view DOC \"Favourites\"");
        assertTrue(view, view.matches("(?s).*class=\"block-element-title\">Mine<.*<li class=\"page\"><a href=\"/display/DOC/Guide\">Guide</a></li>\n"
                + "<li class=\"blogpost\"><a href=\"[^\"]*/Third\">Third</a></li>.*"));
        assertFalse(view, view.contains("Other"));
        assertTrue(server.run("panel favourite-pages-panel").matches("(?s).*>Favourite pages<.*>Guide<.*>Third<.*"));
        // maxResults=0 renders an empty list.
        assertTrue(server.run("macro bv-favpages-box maxResults=0").contains("<ul class=\"favourite-pages\">\n</ul>"));
        server.run("login bob");
        // Favourites are per user, so bob sees none of alice's.
        assertFalse(server.run("view DOC \"Favourites\"").contains("Guide"));
        server.run("login alice");
    }

    @Test
    public void recentlyUpdatedBoxGivesTheHostMacroTheSpacesOfALabelAndTheAuthors() throws Exception {
        server.run("label DOC team:dev");
        server.run("label NEWS team:dev");
        // #dev resolves to the spaces labelled team:dev, here DOC and NEWS, and authors and max
        // are passed on to the host recently-updated macro inside the box.
        String box = server.run("macro recently-updated-box spaces=#dev author=alice,bob max=5");
        assertTrue(box, box.contains("<div class=\"block-element-content block-element-recently-updated social\"><ac:macro ac:name=\"recently-updated\">"
                + "<ac:parameter ac:name=\"theme\">social</ac:parameter><ac:parameter ac:name=\"hideHeading\">true</ac:parameter>"
                + "<ac:parameter ac:name=\"spaces\">DOC,NEWS</ac:parameter><ac:parameter ac:name=\"max\">5</ac:parameter>"
                + "<ac:parameter ac:name=\"author\">alice,bob</ac:parameter></ac:macro></div>"));
        // Without the box only the host macro is returned, and a label matching no space is passed
        // on unchanged.
        assertTrue(server.run("macro recently-updated-box showBox=false spaces=#none").startsWith(
                "<ac:macro ac:name=\"recently-updated\"><ac:parameter ac:name=\"theme\">social</ac:parameter><ac:parameter ac:name=\"hideHeading\">true</ac:parameter><ac:parameter ac:name=\"spaces\">#none</ac:parameter></ac:macro>"));
        // Parameter values are XML-escaped: a<b becomes a&lt;b.
        assertTrue(server.run("macro recently-updated-box showBox=false labels=a<b").contains("<ac:parameter ac:name=\"labels\">a&lt;b</ac:parameter>"));
    }

    @Test
    public void recentlyWorkedOnGivesTheClientListItsLimitAndQuery() throws Exception {
        String box = server.run("macro bv-recently-worked-macro max=3 cql=type=page");
        assertTrue(box, box.contains(">Recently worked on<") && box.contains("<div class='bv-recently-worked-macro'  data-max='3'  data-cql='type=page' ></div>"));
        // Without parameters max defaults to 10 and the query is empty.
        assertEquals("<div class='bv-recently-worked-macro'  data-max='10'  data-cql='' ></div>", server.run("macro bv-recently-worked-macro showBox=false"));
    }

    @Test
    public void randomUserListGivesDistinctMembersAndRefusesABadCountOrGroup() throws Exception {
        // With three members and count=2 the pick can vary, so the test checks the count and that
        // names are distinct rather than which names appear.
        server.run("group readers alice bob carol");
        Matcher names = Pattern.compile(">(\\w+)</a>").matcher(server.run("macro bv-random-user-list groups=readers count=2"));
        Set<String> found = new LinkedHashSet<String>();
        int listed = 0;
        for (; names.find(); listed++) {
            assertTrue(names.group(1), names.group(1).matches("alice|bob|carol"));
            found.add(names.group(1));
        }
        assertEquals(2, listed);
        // A set as large as the number of links means no member was listed twice.
        assertEquals(listed, found.size());
        assertTrue(server.run("macro bv-random-user-list groups=readers count=0").contains("The count must be 1 or more."));
        assertTrue(server.run("macro bv-random-user-list groups=nobody").contains("The group does not exist."));
    }

    @Test
    public void teamCalendarEventsNeedARecentCalendarPluginAndAnId() throws Exception {
        String key = "com.atlassian.confluence.extra.team-calendars";
        // Without the plugin, and with a version below 4.0.0, the macro renders an explanation
        // instead of events.
        assertTrue(server.run("macro gu-calendar-event id=cal-1").contains("The calendar plug-in is not installed."));
        server.run("plugin " + key + " 3.9.1");
        assertTrue(server.run("macro gu-calendar-event id=cal-1").contains("version 3.9.1 is not supported; 4.0.0 or newer"));
        server.run("plugin " + key + " 4.2.0");
        String view = server.run("macro gu-calendar-event id=cal-1 days=10 max=2 showWhere=false");
        // The start is midnight UTC of a day set by the clock, so dates and time zone are matched
        // loosely.
        assertTrue(view, view.matches("<div class=\"teamcalendar-events\" data-calendar-id=\"cal-1\" data-start=\"(\\S+)T00:00:00Z\" data-end=\"\\S+\" "
                + "data-time-zone=\"\\S+\" data-max=\"2\" data-show-where=\"false\" data-show-description=\"true\".*\\s*"));
        Matcher range = Pattern.compile("data-start=\"(\\S+)Z\" data-end=\"(\\S+)Z\"").matcher(view);
        assertTrue(range.find());
        // With days=10 the end is expected 40 days after the start; ":00" is appended because
        // LocalDateTime.toString drops zero seconds, turning T00:00 into T00:00:00.
        assertEquals(LocalDateTime.parse(range.group(1)).plusDays(40).toString() + ":00", range.group(2));
        // Without an id the macro reports that no calendar id was given.
        assertTrue(server.run("macro gu-calendar-event").contains("No calendarId given"));
    }
}
