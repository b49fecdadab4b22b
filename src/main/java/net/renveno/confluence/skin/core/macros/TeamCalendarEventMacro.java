/*
 * Renders a list of upcoming events from a team calendar through a Velocity template. execute
 * first asks CalendarManager whether a compatible calendar add-on is present and returns an HTML
 * error otherwise. It then requires a calendar id, computes a UTC date window and the current
 * user's time zone, and passes these with the display options to the template. The three
 * collaborators are set through setters: the calendar manager for the check, XhtmlContent for the
 * error boxes and UserAccessor for the time zone.
 */
package net.renveno.confluence.skin.core.macros;

import ch.ixdenor.confluence.commons.MacroUtilities;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.renveno.confluence.skin.core.manager.CalendarManager;
import net.renveno.confluence.skin.core.util.ThemeUtils;

import org.apache.commons.lang.StringUtils;

public class TeamCalendarEventMacro implements Macro {

    private static final String MACRO_BODY_TEMPLATE = "net/renveno/confluence/skin/core/theme/templates/macros/teamcalendar-events.vm";
    /**
     * Formats instants with a literal Z. It is applied only to UTC-zoned values, so the Z matches
     * the actual offset.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private XhtmlContent xhtmlContent;
    private CalendarManager calendarManager;
    private UserAccessor userAccessor;

    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        // check if team calendar is installed
        if (!calendarManager.isComatibleTeamCalenderInstalled()) {
            // A blank version means nothing is installed. A non-blank one means the installed
            // version is below the minimum, and both versions are passed into the message.
            if (StringUtils.isBlank(calendarManager.getTeamCalendardsVersion())) {
                return ThemeUtils.formatHTMLError(xhtmlContent, ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.gu-calendar-event.label"), ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.gu-calendar-event.error.notinstalled"));
            } else {
                return ThemeUtils.formatHTMLError(xhtmlContent, ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.gu-calendar-event.label"), ConfluenceActionSupport.getTextStatic("net.renveno.confluence.skin.core.gu-calendar-event.error.notsupported", new String[]{calendarManager.getTeamCalendardsVersion(), CalendarManager.MINIMAL_VERSION.getVersion()}));
            }
        }

        String calendarId = MacroUtilities.getStringParameter(parameters, "id", "");

        // A missing or blank id aborts with a macro error instead of rendering an empty list.
        if (StringUtils.isBlank(calendarId)) {
            throw new MacroExecutionException("No calendarId given");
        }

        // look up the action support reflectively
        ConfluenceActionSupport action = null;
        try {
            // Calls a static getConfluenceActionSupport on MacroUtils by reflection. Any failure,
            // including a missing method, leaves action null.
            action = (ConfluenceActionSupport) MacroUtils.class.getMethod("getConfluenceActionSupport").invoke(null);
        } catch (Exception e) {
        }

        // Get default vm context
        Map<String, Object> velocityParams = MacroUtils.defaultVelocityContext();
        Settings globalSettings = GeneralUtil.getGlobalSettings();

        String zoneIdStr = getCurrentUserTimeZoneId(globalSettings);

        // Takes today's date in the JVM default zone at midnight UTC, so the window starts there
        // regardless of the user's zone.
        final ZonedDateTime startZonedDateTime = LocalDate.now().atStartOfDay(ZoneOffset.UTC);
        velocityParams.put("start", FORMAT.format(startZonedDateTime));

        // the range covers the requested number of days plus an extra 30 days
        int days = MacroUtilities.getIntegerParameter(parameters, "days", 60) + 30;

        // The window length is the days parameter plus 30. The default of 60 gives 90 days, so a
        // start at midnight on day D ends at midnight on D+90; a value of 10 gives 40.
        final ZonedDateTime endZonedDateTime = startZonedDateTime.plusDays(days);
        velocityParams.put("end", FORMAT.format(endZonedDateTime));

        velocityParams.put("days", days);
        // The user's zone travels separately to the template; start and end stay in UTC.
        velocityParams.put("userTimeZoneId", zoneIdStr);

        velocityParams.put("calendarId", calendarId);

        // calendar settings
        velocityParams.put("color_header_background", parameters.get("color_header_background"));
        velocityParams.put("color_header_font", parameters.get("color_header_font"));
        velocityParams.put("showWhere", MacroUtilities.getBooleanParameter(parameters, "showWhere", true));
        velocityParams.put("showDescription", MacroUtilities.getBooleanParameter(parameters, "showDescription", true));
        // The first-event teaser is always off in mobile view, whatever the parameter says.
        velocityParams.put("teaserFirstEvent", MacroUtilities.getBooleanParameter(parameters, "teaserFirstEvent", true) && !MacroUtilities.isMobileView(context));
        velocityParams.put("showCalendarNames", MacroUtilities.getBooleanParameter(parameters, "showCalendarNames", true));
        velocityParams.put("hideAlreadyStarted", MacroUtilities.getBooleanParameter(parameters, "hideAlreadyStarted", false));
        // Caps the number of events shown; the default is 4.
        velocityParams.put("max", MacroUtilities.getIntegerParameter(parameters, "max", 4));

        // Without the action support there is no helper; the template does without it.
        if (action != null) {
            velocityParams.put("helper", action.getHelper());
        }


        /* generate the output */
        return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, velocityParams);
    }

    /**
     * Returns the time zone from the current user's preferences. If no preferences object is
     * returned, it falls back to the global default time zone id.
     */
    private String getCurrentUserTimeZoneId(Settings globalSettings) {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(currentUser);

        if (preferences != null) {
            return preferences.getTimeZone().getID();
        }
        return globalSettings.getDefaultTimezoneId();
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setCalendarManager(CalendarManager calendarManager) {
        this.calendarManager = calendarManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }
}
