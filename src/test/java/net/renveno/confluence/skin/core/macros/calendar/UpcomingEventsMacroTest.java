package net.renveno.confluence.skin.core.macros.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.http.HttpRetrievalService;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.predicate.PeriodRule;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MacroRegistry;
import standin.WikiServer;

/**
 * The macro shows the licence error in the server; behind the check, the calendar a loopback
 * server gives is fetched, filtered to the period and turned into the macro's events and view.
 */
public class UpcomingEventsMacroTest {

    private static final long DAY = 24L * 3600 * 1000;

    private static WikiServer server;
    private static HttpServer http;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        String calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
                + event("e1", "Planning", 1, "LOCATION:Room 1\r\nDESCRIPTION:<b>Agenda</b>\r\n")
                + event("e2", "Retro", 3, "") + event("e2", "Retro", 3, "DESCRIPTION:Notes\r\n")
                + event("e3", "Far away", 60, "")
                + event("e4", "Weekly", 2, "RRULE:FREQ=WEEKLY;COUNT=3\r\n")
                + "END:VCALENDAR\r\n";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/cal.ics", exchange -> {
            byte[] body = calendar.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/cal.ics";
        server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("page DOC \"Events\" = <p>Events</p>");
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
    }

    private static String event(String uid, String summary, int inDays, String more) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() + inDays * DAY;
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:" + format.format(new Date()) + "\r\nDTSTART:" + format.format(new Date(start))
                + "\r\nDTEND:" + format.format(new Date(start + 3600000)) + "\r\nSUMMARY:" + summary + "\r\n" + more + "END:VEVENT\r\n";
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void upcomingEventsShowTheLicenceErrorAndBehindItTheEventsOfThePeriodOncePerUid() throws Exception {
        assertTrue(server.run("macro bv-ical-upcoming-events url=" + url).contains("The macro Upcoming events needs a valid licence"));

        // the steps behind the check: fetch, period filter (30 days), the macro's events, its view
        Calendar calendar = new CalendarBuilder().build(server.bean(HttpRetrievalService.class).get(url).getResponse());
        long now = System.currentTimeMillis();
        Period period = new Period(new DateTime(now), new DateTime(now + 30 * DAY));
        List<VEvent> inPeriod = new ArrayList(new Filter<CalendarComponent>(
                new Predicate[]{new PeriodRule<CalendarComponent>(period)}, Filter.MATCH_ALL).filter(calendar.getComponents("VEVENT")));
        Method getEvents = UpcomingEventsMacro.class.getDeclaredMethod("getEvents", Period.class, List.class);
        getEvents.setAccessible(true);
        List<Event> events = (List<Event>) getEvents.invoke(MacroRegistry.get("bv-ical-upcoming-events"), period, inPeriod);

        StringBuilder summaries = new StringBuilder();
        for (Event event : events) {
            summaries.append(event.getSummary()).append(event.hasDescription() ? "+" : "").append(' ');
        }
        assertEquals("Planning+ Weekly Retro+ Weekly Weekly ", summaries.toString());

        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        context.put("upcomingEvents", events.subList(0, 2));
        context.put("showDate", false);
        context.put("showLocation", true);
        context.put("escapeDescription", true);
        String view = VelocityUtils.getRenderedTemplate("net/renveno/confluence/skin/core/theme/templates/macros/upcoming-events-macro.vm", context);
        assertTrue(view, view.contains("<span class=\"summary\">Planning</span> <span class=\"location\">Room 1</span>")
                && view.contains("&lt;b&gt;Agenda&lt;/b&gt;") && view.contains("Weekly") && !view.contains("Retro"));
    }
}
