/*
 * Holds one occurrence of an iCalendar event, copying its text properties from the VEvent and its
 * start and end from the given period. The macro builds one instance for each calculated
 * occurrence and sorts them by start time.
 */
package net.renveno.confluence.skin.core.macros.calendar;

import java.util.Date;

import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.component.VEvent;

import org.apache.commons.lang.StringUtils;

public class Event implements Comparable<Event> {
    private String uid;
    private String summary;
    private String description;
    private Date startDate;
    private Date endDate;
    private boolean allDay;
    private String location;

    /**
     * Properties missing from the VEvent stay null. The dates come from the given occurrence
     * period, not from the event's own start, so each repetition of a recurring event gets its own
     * times.
     */
    public Event(VEvent vEvent, Period period) {
        if (vEvent.getUid() != null) {
            this.uid = vEvent.getUid().getValue();
        }

        if (vEvent.getSummary() != null) {
            this.summary = vEvent.getSummary().getValue();
        }

        if (vEvent.getDescription() != null) {
            this.description = vEvent.getDescription().getValue();
        }

        if (vEvent.getLocation() != null) {
            this.location = vEvent.getLocation().getValue();
        }

        startDate = period.getStart();
        endDate = period.getEnd();

        // A date-only value has just eight digits for year, month and day. A date-time value adds
        // a 'T' and a time part, making it longer than eight.
        allDay = vEvent.getStartDate().getValue().length() <= 8;
    }

    public String getUid() {
        return uid;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public String getLocation() {
        return location;
    }

    public boolean hasDescription() {
        return StringUtils.isNotBlank(description);
    }

    public boolean hasLocation() {
        return StringUtils.isNotBlank(location);
    }

    @Override
    public int compareTo(Event event) {
        return startDate.compareTo(event.startDate);
    }
}
