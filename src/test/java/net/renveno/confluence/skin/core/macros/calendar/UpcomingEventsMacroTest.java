/*
 * Tests the upcoming-events macro in two ways: a render through the server, which stops at the
 * licence check, and a reflective call of its private getEvents with a period and the VEVENT
 * components of a calendar built in memory. All event times are offsets from the current clock, so
 * a thirty-day window starting now always covers the same events.
 */
package net.renveno.confluence.skin.core.macros.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

import org.junit.Test;

import standin.MacroRegistry;
import standin.WikiServer;

/**
 * The macro shows the licence error in the server; behind the check, its own step turns a
 * calendar's events into the events of the period, once per uid.
 */
public class UpcomingEventsMacroTest {

    /**
     * One day in milliseconds; it is a long so that day offsets such as 60 days do not overflow
     * int arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Builds one VEVENT in UTC that starts inDays days from now and lasts one hour; more is
     * inserted as raw property lines before END and must end each line with CRLF.
     */
    private static String event(String uid, String summary, int inDays, String more) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() + inDays * DAY;
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:" + format.format(new Date()) + "\r\nDTSTART:" + format.format(new Date(start))
                + "\r\nDTEND:" + format.format(new Date(start + 3600000)) + "\r\nSUMMARY:" + summary + "\r\n" + more + "END:VEVENT\r\n";
    }

    @Test
    @SuppressWarnings("unchecked")
    public void upcomingEventsShowTheLicenceErrorAndBehindItTheEventsOfThePeriodOncePerUid() throws Exception {
        WikiServer server = new WikiServer();
        server.run("user alice Alice Example");
        server.run("login alice");
        server.run("space DOC Documentation");
        server.run("page DOC \"Events\" = <p>Events</p>");
        assertTrue(server.run("macro bv-ical-upcoming-events url=http://127.0.0.1/cal.ics").contains("The macro Upcoming events needs a valid licence"));

        // e1 is in one day and has a description; e2 appears twice with the same uid, and only the
        // second copy has a description; e3 is sixty days away, outside the window; e4 repeats
        // weekly three times, on days 2, 9 and 16.
        String calendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n"
                + event("e1", "Planning", 1, "LOCATION:Room 1\r\nDESCRIPTION:<b>Agenda</b>\r\n")
                + event("e2", "Retro", 3, "") + event("e2", "Retro", 3, "DESCRIPTION:Notes\r\n")
                + event("e3", "Far away", 60, "")
                + event("e4", "Weekly", 2, "RRULE:FREQ=WEEKLY;COUNT=3\r\n")
                + "END:VCALENDAR\r\n";
        long now = System.currentTimeMillis();
        // getEvents is private, so it is opened by reflection and invoked on the macro instance
        // registered under its macro name.
        Method getEvents = UpcomingEventsMacro.class.getDeclaredMethod("getEvents", Period.class, List.class);
        getEvents.setAccessible(true);
        List<Event> events = (List<Event>) getEvents.invoke(MacroRegistry.get("bv-ical-upcoming-events"),
                new Period(new DateTime(now), new DateTime(now + 30 * DAY)),
                new CalendarBuilder().build(new StringReader(calendar)).getComponents("VEVENT"));
        StringBuilder summaries = new StringBuilder();
        for (Event event : events) {
            summaries.append(event.getSummary()).append(event.hasDescription() ? "+" : "").append(' ');
        }
        // Events come out in order of start: Planning (day 1), Weekly (day 2), Retro (day 3),
        // Weekly (day 9), Weekly (day 16); e2 appears once, as the copy with a description, and e3
        // is dropped.
        assertEquals("Planning+ Weekly Retro+ Weekly Weekly ", summaries.toString());
    }
}
