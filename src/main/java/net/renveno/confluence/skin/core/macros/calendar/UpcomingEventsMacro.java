/*
 * Renders a list of upcoming events from an iCalendar feed fetched over HTTP. The XHTML execute
 * first checks the macro licence, then downloads and parses the feed. It keeps events that fall
 * between now and a number of days ahead, keeps one event per UID, and expands each into its
 * occurrences. The occurrences are sorted, capped, and rendered with a Velocity template. The
 * wiki-renderer execute converts its context and delegates to the XHTML one. Expected failures
 * come back as formatted HTML errors instead of exceptions.
 */
package net.renveno.confluence.skin.core.macros.calendar;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.http.HttpResponse;
import com.atlassian.confluence.util.http.HttpRetrievalService;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.filter.Filter;
import net.fortuna.ical4j.filter.predicate.PeriodRule;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.CompatibilityHints;
import net.renveno.confluence.skin.core.manager.RegistrationManager;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class UpcomingEventsMacro extends BaseMacro implements Macro {

	private static final String PARAM_URL_NAME = "url";
	private static final String PARAM_PERIOD_NAME = "period";
	/**
	 * Length of the look-ahead window in days, counted from the current moment.
	 */
	private static final int PARAM_PERIOD_DEFAULT = 30;
	private static final String PARAM_MAX_RESULTS_NAME = "maxResults";
	/**
	 * A value of zero or below turns the cap off, because the truncation step only runs for
	 * positive values.
	 */
	private static final int PARAM_MAX_RESULTS_DEFAULT = 10;
	private static final String PARAM_SHOW_LOCATION = "showLocation";
	private static final boolean PARAM_SHOW_LOCATION_DEFAULT = true;
	private static final String PARAM_SHOW_DATE = "showDate";
	private static final String PARAM_ESCAPE_DESCRIPTION = "escapeDescription";
	private static final boolean PARAM_SHOW_DATE_DEFAULT = true;
	private static final boolean PARAM_ESCAPE_DESCRIPTION_DEFAULT = false;

	/**
	 * Key used both as the title passed to the licence check and as the heading of error output.
	 */
	private static final String MACRO_TITLE = "net.renveno.confluence.skin.core.bv-ical-upcoming-events.label";

	private final RegistrationManager registrationManager;
	private final XhtmlContent xhtmlContent;
	private final HttpRetrievalService httpRetrievalService;
	private final I18nResolver i18nResolver;

	private final Logger logger = Logger.getLogger(this.getClass());

	@Autowired
	public UpcomingEventsMacro(
			final RegistrationManager registrationManager,
			final @ComponentImport XhtmlContent xhtmlContent,
			final @ComponentImport I18nResolver i18nResolver,
			final @ComponentImport HttpRetrievalService httpRetrievalService) {

		this.registrationManager = registrationManager;
		this.xhtmlContent = xhtmlContent;
		this.httpRetrievalService = httpRetrievalService;
		this.i18nResolver = i18nResolver;
	}

	/**
	 * The macro takes no body and produces block-level output, so the page shows the event list as
	 * its own block.
	 */
	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public boolean hasBody() {
		return false;
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	/**
	 * Wraps the legacy render context in a conversion context and reuses the XHTML path. A
	 * MacroExecutionException is logged and turned into an HTML error, so the page still renders.
	 */
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		try {
			return execute(parameters, body, new DefaultConversionContext(renderContext));
		} catch (final MacroExecutionException e) {
            logger.error(e.getMessage(), e);
			return ThemeUtils.formatHTMLError(xhtmlContent, ConfluenceActionSupport.getTextStatic(MACRO_TITLE), e.getMessage());
		}
	}

	/**
	 * Unchecked is suppressed for the raw predicate array and the raw list copy of the filter
	 * result below.
	 */
	@SuppressWarnings("unchecked")
	public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {

		final String macroLicenseError = registrationManager.getMacroLicenseError(i18nResolver.getText(MACRO_TITLE));

		// A non-blank licence error replaces the whole output, and no fetch is made.
		if (StringUtils.isNotBlank(macroLicenseError)) {
			return macroLicenseError;
		}

		String url = parameters.get(PARAM_URL_NAME);
		logger.debug("Fetch events from: " + url);

		// Each option falls back to its default when the parameter is not given.
		int periodDays = MacroUtilities.getIntegerParameter(parameters, PARAM_PERIOD_NAME, PARAM_PERIOD_DEFAULT);
        int maxResults = MacroUtilities.getIntegerParameter(parameters, PARAM_MAX_RESULTS_NAME, PARAM_MAX_RESULTS_DEFAULT);
        boolean showLocation = MacroUtilities.getBooleanParameter(parameters, PARAM_SHOW_LOCATION, PARAM_SHOW_LOCATION_DEFAULT);
        boolean showDate = MacroUtilities.getBooleanParameter(parameters, PARAM_SHOW_DATE, PARAM_SHOW_DATE_DEFAULT);
        boolean escapeDescription = MacroUtilities.getBooleanParameter(parameters, PARAM_ESCAPE_DESCRIPTION, PARAM_ESCAPE_DESCRIPTION_DEFAULT);

		// Starts as null so the finally block can tell whether a response was ever obtained.
		HttpResponse httpResponse = null;
		try {
		    httpResponse = httpRetrievalService.get(url);
		    // follow a single redirect if the server answers with a Location header
		    String[] location = httpResponse.getHeaders("Location");
		    if (location.length > 0 && StringUtils.isNotEmpty(location[0])) {
		        // The first response is finished before the variable is overwritten, because the
		        // finally block only releases the one held last. Only one hop is taken; a Location
		        // header on the second response is not followed.
		        httpResponse.finish();
		        httpResponse = httpRetrievalService.get(location[0]);
            }
			InputStream icalMessage = httpResponse.getResponse();

			// These ical4j hints are static settings shared across the JVM. They are set before
			// building so that relaxed parsing applies to this feed.
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_NOTES_COMPATIBILITY, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_OUTLOOK_COMPATIBILITY, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_PARSING, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_VALIDATION, true);
			CompatibilityHints.setHintEnabled(CompatibilityHints.KEY_RELAXED_UNFOLDING, true);

            CalendarBuilder calendarBuilder = new CalendarBuilder();
            Calendar calendar = calendarBuilder.build(icalMessage);
		    // The window starts at the current UTC instant, and both ends go through UTC epoch
		    // milliseconds. With periodDays 30 the window is exactly 30 × 24 hours long.
		    LocalDateTime today = LocalDateTime.now(ZoneOffset.UTC);
		    final DateTime startDateTime = new DateTime(today.toInstant(ZoneOffset.UTC).toEpochMilli());
		    LocalDateTime endDate = today.plusDays(periodDays);
		    final DateTime endDateTime = new DateTime(endDate.toInstant(ZoneOffset.UTC).toEpochMilli());
		    Period period = new Period(startDateTime, endDateTime);
		    // PeriodRule matches components with an occurrence that overlaps the window. MATCH_ALL
		    // with this single predicate simply applies that rule.
		    Predicate<CalendarComponent> periodPredicate = new PeriodRule<CalendarComponent>(period);
		    Filter<CalendarComponent> filter = new Filter<>(new Predicate[]{periodPredicate}, Filter.MATCH_ALL);

			List<CalendarComponent> vEvents = calendar.getComponents("VEVENT");
			// The matching components are VEVENTs only, so the raw copy is treated as a list of
			// VEvent.
			List<VEvent> upcomingVEvents = new ArrayList(filter.filter(vEvents));

			// Removes duplicate UIDs and expands recurrences, returning occurrences sorted by
			// start.
			List<Event> upcomingEvents = getEvents(period, upcomingVEvents);

			// For example, with maxResults 10 and 14 occurrences, the first 10 by start time are
			// kept. With 5 occurrences the list is left unchanged.
			if (maxResults > 0 && maxResults < upcomingEvents.size()) {
				upcomingEvents = upcomingEvents.subList(0, maxResults);
			}

			// The template reads these keys by name, so renaming one here also needs the template
			// changed.
			Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
			contextMap.put("upcomingEvents", upcomingEvents);
			contextMap.put("showDate", showDate);
            contextMap.put("showLocation", showLocation);
            contextMap.put("escapeDescription", escapeDescription);
            contextMap.put("isMobileDevice", MacroUtilities.isMobileView(context));
			return VelocityUtils.getRenderedTemplate("net/renveno/confluence/skin/core/theme/templates/macros/upcoming-events-macro.vm", contextMap);

		} catch (MalformedURLException e) {
			logger.error(e.getMessage(), e);
			return ThemeUtils.formatHTMLError(xhtmlContent, getText(MACRO_TITLE), getText("net.renveno.confluence.skin.core.bv-ical-upcoming-events.error.malformedURLException"));
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return ThemeUtils.formatHTMLError(xhtmlContent, getText(MACRO_TITLE), getText("net.renveno.confluence.skin.core.bv-ical-upcoming-events.error.ioException"));
		} catch (ParserException e) {
			logger.error(e.getMessage(), e);
			return ThemeUtils.formatHTMLError(xhtmlContent, getText(MACRO_TITLE), getText("net.renveno.confluence.skin.core.bv-ical-upcoming-events.error.parserException"));
		} finally {
			// Runs on every path, including the successful return, so the last response is always
			// released.
			if (httpResponse != null) {
				httpResponse.finish();
			}
		}
	}

	private boolean isAllDayEvent(VEvent vEvent) {
		final String start = vEvent.getStartDate().toString();
		return start.contains("VALUE=DATE");
	}

	/**
	 * Events without a UID are dropped. For a repeated UID the first one seen is kept unless a
	 * later one brings a description it lacks. For example, if A has no description and B has one,
	 * B replaces A; a third, C, with a description does not replace B.
	 */
	private List<Event> getEvents(Period period, List<VEvent> upcomingVEvents) {
		Map<String, VEvent> vEvents = new HashMap<>();
		for (VEvent vEvent : upcomingVEvents) {
			if (vEvent.getUid() != null) {
				String uuid = vEvent.getUid().getValue();
				logger.debug("Check Event with uuid " + uuid);
				if (vEvents.containsKey(uuid)) {
					// keep one event per uid, preferring the one that has a description
					VEvent savedVEvent = vEvents.get(uuid);
					// Replaces only when the saved event's description is missing or blank and the
					// new one's is non-blank.
					if ((savedVEvent.getDescription() == null || !StringUtils.isNotBlank(savedVEvent.getDescription().getValue()))
							&& (vEvent.getDescription() != null) && StringUtils.isNotBlank(vEvent.getDescription().getValue())) {
						vEvents.put(uuid, vEvent);
					}
				} else {
					vEvents.put(uuid, vEvent);
				}
			}
		}
		return getUpcomingEvents(period, vEvents);
	}

	/**
	 * The map's iteration order is undefined, so the list is sorted afterwards.
	 */
	private List<Event> getUpcomingEvents(Period period, Map<String, VEvent> vEvents) {
		List<Event> upcomingEvents = new ArrayList<>();
		for (VEvent vEvent : vEvents.values()) {
            // Gives the occurrence periods of this event inside the window, so a weekly event over
            // 30 days can yield four or five entries.
            PeriodList periodList = vEvent.calculateRecurrenceSet(period);
			for (final Object periodObject : periodList) {
				Period calculatedPeriod = (Period) periodObject;
                final Event event = new Event(vEvent, calculatedPeriod);
                upcomingEvents.add(event);
			}
		}
		// Uses Event.compareTo, ordering by occurrence start.
		Collections.sort(upcomingEvents);
		return upcomingEvents;
	}

	/**
	 * Resolves a message key through the injected I18nResolver.
	 */
	private String getText(final String text) {
		return i18nResolver.getText(text);
	}

}
