/*
 * Drives the dashboard plug-in end to end through one in-process WikiServer that is started once
 * for the whole class. Its screens are called as "action" commands and the gu-dashboard macro as
 * "macro" commands. Results are checked both as returned text and through the DashboardManager
 * bean. One Events listener is registered with the event publisher before any dashboard exists, so
 * the dashboard events of every test land in the same static lists. Dashboard ids are random, so
 * create() reads each new id from the last collected event. The server, its pages and the stored
 * dashboards are shared by all tests.
 */
package net.renveno.confluence.skin.core.macros.dashboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.renveno.confluence.skin.core.event.AbstractDashboardEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.WikiServer;

public class DashboardsTest {

    /**
     * Reply of a successful action: the result name "success", a newline, then the JSON body the
     * action wrote.
     */
    private static final String OK = "success\n{\"result\":\"ok\"}";
    /**
     * Command prefix that evaluates the view-dashboard-page condition; tests append ctx.* entries
     * to fill its context.
     */
    private static final String VIEW_DASHBOARD_PAGE = "condition net.renveno.confluence.skin.core.conditions.ViewDashboardPageCondition";

    private static WikiServer server;
    private static String homePage;
    private static String newsPage;

    /** Takes the events the plug-in publishes, as another plug-in would. */
    public static class Events {
        /**
         * Filled by onDashboardEvent in publish order; create() relies on the newest entry being
         * the event of the dashboard just made.
         */
        final List<AbstractDashboardEvent> dashboardEvents = new ArrayList<AbstractDashboardEvent>();
        /**
         * Events published as plain Properties; the events test reads their emitter and jsonData
         * keys.
         */
        final List<Properties> genericEvents = new ArrayList<Properties>();

        @EventListener
        public void onDashboardEvent(AbstractDashboardEvent event) {
            dashboardEvents.add(event);
        }

        @EventListener
        public void onGenericEvent(Properties event) {
            genericEvents.add(event);
        }
    }

    /**
     * Static so the lists outlive each test instance, since JUnit makes a new DashboardsTest for
     * every test method while the listener is registered only once, in start().
     */
    private static final Events events = new Events();

    @BeforeClass
    public static void start() throws Exception {
        server = new WikiServer();
        // Registered before any dashboard is created, so create() finds an event even for the
        // first dashboard.
        server.bean(EventPublisher.class).register(events);
        server.run("user alice Alice Example");
        server.run("admin alice");
        server.run("login alice");
        server.run("space DOC Documentation");
        // The page command's reply begins with a five-character prefix; dropping it leaves the
        // page id, which tests pass as pageId and compare with Dashboard.getPageId().
        homePage = server.run("page DOC \"Home\" = <p>Doc home</p>").substring(5);
        newsPage = server.run("page DOC \"News\" = <p>Latest <strong>news</strong></p>").substring(5);
    }

    /** Creates a dashboard on the screen; its id is random, so it is read off the create event. */
    private static String create(String params) throws Exception {
        // Without an identifier the action makes a new dashboard instead of updating one.
        assertEquals(OK, server.run("action doupdate-dashboard " + params));
        return events.dashboardEvents.get(events.dashboardEvents.size() - 1).getEventObject().getIdAsString();
    }

    @Test
    public void dashboardsAreMadeChangedOrderedHiddenAndRemovedOnTheScreen() throws Exception {
        // The configuration screen answers with the licence error, yet the doupdate-dashboard
        // calls below still succeed.
        assertEquals("themelicenseexpired\n<div class=\"error\">This screen needs a valid licence of the theme.</div>", server.run("action configure-dashboards"));
        String news = create("title=News usePage=true visible=true pageId=" + newsPage);
        String wiki = create("title=Wiki usePage=false visible=true \"wikiMarkup=h1. Hello\"");
        // The form checked below expects usePage checked and a rememberMeCookie field for this
        // mobile dashboard, even though usePage=false is sent here and rememberMeCookie is not
        // sent at all.
        String mobile = create("title=Mobile usePage=false pageId=" + homePage + " mobileDashboard=true standardDashboard=true");
        assertEquals("<p>Latest <strong>news</strong></p>", server.run("macro gu-dashboard dashboardId=" + news));
        assertEquals("h1. Hello", server.run("macro gu-dashboard dashboardId=" + wiki));
        // An id that names no dashboard renders as empty text, not as an error.
        assertEquals("", server.run("macro gu-dashboard dashboardId=unknown"));
        String form = server.run("action update-dashboard identifier=" + mobile);
        assertTrue(form, form.contains("name=\"mobileDashboard\" value=\"true\"") && form.contains("name=\"title\" value=\"Mobile\"")
                && form.contains("name=\"usePage\" value=\"true\" checked") && form.contains("name=\"rememberMeCookie\" value=\"true\" />"));
        // the page picker reads the chosen page as JSON, whatever its title holds
        Page quoted = server.bean(PageManager.class).savePage(server.bean(SpaceManager.class).getSpace("DOC"), "Say \"Hi\"", null, "<p>Hi</p>");
        form = server.run("action update-dashboard pageId=" + quoted.getId());
        // The title's quotes are backslash-escaped for JSON and then HTML-escaped inside the
        // attribute, so Say "Hi" becomes Say \&quot;Hi\&quot;.
        assertTrue(form, form.contains("data-page=\"[{ &quot;id&quot;: " + quoted.getId() + ", &quot;name&quot;: &quot;Say \\&quot;Hi\\&quot;&quot; }]\""));

        // Passing the identifier turns the same action into an update of the existing dashboard.
        assertEquals(OK, server.run("action doupdate-dashboard identifier=" + wiki + " title=Wiki2 usePage=false visible=true \"wikiMarkup=h2. Changed\""));
        assertEquals("h2. Changed", server.run("macro gu-dashboard dashboardId=" + wiki));
        // without a dashboardId the macro shows the active dashboard: the default one
        assertEquals(OK, server.run("action doupdate-default-dashboard identifier=" + wiki));
        assertEquals("h2. Changed", server.run("macro gu-dashboard"));

        // visible=no is read as false, as the echoed JSON shows.
        assertEquals("success\n{\"result\":\"ok\",\"visible\":false}", server.run("action doupdate-dashboard-visible identifier=" + news + " visible=no"));
        // The visible checkbox is rendered without checked, which confirms that the stored flag
        // changed.
        assertTrue(server.run("action update-dashboard identifier=" + news).contains("name=\"visible\" value=\"true\" />"));

        DashboardManager manager = server.bean(DashboardManager.class);
        // Worked example: the order holds wiki, a blank entry, news and CONFLUENCE_STANDARD; the
        // blank adds nothing, so three titles come back in that order, with the standard dashboard
        // titled Activity.
        assertEquals(OK, server.run("action doreorder-dashboards \"dashboardOrder=" + wiki + ", ," + news + ",CONFLUENCE_STANDARD\""));
        List<String> titles = new ArrayList<String>();
        for (Dashboard dashboard : manager.getDashboards()) {
            titles.add(dashboard.getTitle());
        }
        assertEquals("[Wiki2, News, Activity]", titles.toString());
        // the mobile dashboard was not named: it is gone, and the mobile standard one is back as the default
        assertEquals("CONFLUENCE_MOBILE", manager.getDefaultDashboardId(DashboardManager.DASHBOARD_MOBILE_GROUP_ID));

        // The wiki dashboard is the current default; after it is removed the macro renders it as
        // empty text and CONFLUENCE_STANDARD is the standard default again.
        assertEquals(OK, server.run("action doremove-dashboard identifier=" + wiki));
        assertEquals("", server.run("macro gu-dashboard dashboardId=" + wiki));
        assertEquals("CONFLUENCE_STANDARD", manager.getDefaultDashboardId(DashboardManager.DASHBOARD_GROUP_ID));
    }

    @Test
    public void theScreenRefusesAMissingTitlePageOrKindAndUnknownDashboards() throws Exception {
        // An empty title and a page id that no page in the setup has give one field error each;
        // the JSON body stays {}.
        assertEquals("input\nerror title: [Enter a title.]\nerror pageId: [Choose a page.]\n{}",
                server.run("action doupdate-dashboard title= usePage=true pageId=99999"));
        // With usePage empty, neither a page nor wiki markup is chosen, so the dashboard kind
        // itself is refused.
        assertEquals("input\nerror usePage: [Choose a page or enter wiki markup.]\n{}", server.run("action doupdate-dashboard title=Bad usePage="));
        // the wiki's own dashboards skip the checks
        assertEquals(OK, server.run("action doupdate-dashboard identifier=CONFLUENCE_MOBILE title= usePage="));
        // A missing identifier yields the plain error result, not input with field errors.
        assertEquals("error\n{}", server.run("action doupdate-default-dashboard"));
        // An order made only of blank entries is refused as a whole.
        assertEquals("error\n{}", server.run("action doreorder-dashboards \"dashboardOrder= , \""));
        // An unknown id for the visibility switch gives input without any field errors.
        assertEquals("input\n{}", server.run("action doupdate-dashboard-visible identifier=unknown visible=true"));
    }

    @Test
    public void makingChangingAndRemovingADashboardPublishesItsEvents() throws Exception {
        // Clearing makes the lists below hold only this test's events, since they are shared with
        // every other test.
        events.dashboardEvents.clear();
        events.genericEvents.clear();
        String id = create("title=Events usePage=false \"wikiMarkup=*x*\"");
        // Changing visibility publishes the update event, the second one in the expected list.
        server.run("action doupdate-dashboard-visible identifier=" + id + " visible=true");
        server.run("action doremove-dashboard identifier=" + id);
        List<String> published = new ArrayList<String>();
        for (AbstractDashboardEvent event : events.dashboardEvents) {
            published.add(event.getClass().getSimpleName() + " " + event.getEventObject().getTitle());
        }
        assertEquals("[DashboardCreateEvent Events, DashboardUpdateEvent Events, DashboardRemoveEvent Events]", published.toString());
        // The first generic event comes from the create, as its emitter shows.
        Properties generic = events.genericEvents.get(0);
        assertEquals("net.renveno.confluence.skin.core.event.DashboardCreateEvent", generic.getProperty("emitter"));
        // rememberMeCookie is true though the create never passed it, pageId is null for a
        // wiki-markup dashboard, and content holds the markup.
        assertEquals("{\"id\":\"" + id + "\",\"title\":\"Events\",\"pageId\":null,\"usePage\":false,\"rememberMeCookie\":true,\"content\":\"*x*\"}",
                generic.getProperty("jsonData"));
    }

    @Test
    public void theDashboardPageShowsOutsideSpacesWhenThePageDashboardIsActive() throws Exception {
        String news = create("title=Paged usePage=true visible=true pageId=" + newsPage);
        // Makes the page dashboard the standard default, which the condition reads.
        server.run("action doupdate-default-dashboard identifier=" + news);
        // Page and space context are both given as "-"; with a page dashboard as the default, the
        // condition is true.
        assertEquals("true", server.run(VIEW_DASHBOARD_PAGE + " ctx.page=- ctx.space=-"));
        // Without those context entries the same condition gives false.
        assertEquals("false", server.run(VIEW_DASHBOARD_PAGE));
        // Puts the standard dashboard back as the default, so the Paged dashboard is no longer
        // active for other tests and the condition turns false again.
        server.run("action doupdate-default-dashboard identifier=CONFLUENCE_STANDARD");
        assertEquals("false", server.run(VIEW_DASHBOARD_PAGE + " ctx.page=- ctx.space=-"));
    }

    @Test
    public void mobileRequestsPassOnWithoutLicenceAndBehindTheCheckTheMobileDefaultHasItsPage() throws Exception {
        // mobileDashboard=true makes this dashboard the mobile default, as read back below.
        String phone = create("title=Phone usePage=true pageId=" + homePage + " mobileDashboard=true standardDashboard=true");
        // Both the mobile servlet path and a phone user agent on the dashboard page reach the next
        // handler with status 200, although the theme licence is not valid in this server.
        assertEquals("200\npassed on", server.run("request /plugins/servlet/mobile"));
        assertEquals("200\npassed on", server.run("request /dashboard.action header.User-Agent=iPhone"));
        DashboardManager manager = server.bean(DashboardManager.class);
        Dashboard dashboard = manager.getDashboard(manager.getDefaultDashboardId(DashboardManager.DASHBOARD_MOBILE_GROUP_ID));
        assertEquals(phone, dashboard.getIdAsString());
        assertEquals(homePage, String.valueOf(dashboard.getPageId()));
        // The mobile default keeps usePage set and is not one of the wiki's own dashboards.
        assertTrue(dashboard.getUsePage() && !dashboard.isConfluenceDashboard());
    }

    @Test
    public void aSaveByAUserWhoMayNotViewADashboardsPageKeepsThatDashboard() throws Exception {
        server.run("user bob Bob Builder");
        server.run("group staff alice");
        String staffPage = server.run("page DOC \"Staff\" = <p>Staff only</p>").substring(5);
        // The staff page is restricted to a group that holds only the admin user, so the second
        // user cannot view it.
        server.run("restrict DOC \"Staff\" staff");
        String staff = create("title=Staff usePage=true pageId=" + staffPage);
        server.run("login bob");
        // This save runs as the user who may not view the staff page; afterwards the admin user
        // still gets the staff dashboard's content.
        server.run("blueprint DOC \"Bob's start\" net.renveno.confluence.skin.core:blueprint-dashboard-global");
        server.run("login alice");
        assertEquals("<p>Staff only</p>", server.run("macro gu-dashboard dashboardId=" + staff));
    }

    @Test
    public void anUnreadableStoredConfigurationIsNotSavedOver() throws Exception {
        String key = DashboardManager.PLUGIN_ID_KEY;
        BandanaManager bandana = server.bean(BandanaManager.class);
        Object stored = bandana.getValue(new ConfluenceBandanaContext(key), key);
        // Empties the plug-in's cache so that the macro below reads the value from Bandana, not
        // from a cached copy.
        server.bean(CacheManager.class).getCache(key + ".cache").removeAll();
        // Stores XML naming a class the plug-in cannot load, so the stored configuration cannot be
        // read.
        server.run("bandana " + key + " " + key + " = <com.example.OldDashboards/>");
        // Any read of the configuration will do; the assert then checks that the stored text was
        // left as it was.
        server.run("macro gu-dashboard");
        assertEquals("<com.example.OldDashboards/>", bandana.getValue(new ConfluenceBandanaContext(key), key));
        // Puts the earlier configuration back so later tests still see their dashboards.
        bandana.setValue(new ConfluenceBandanaContext(key), key, stored);
    }
}
