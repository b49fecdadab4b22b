/*
 * Renders a tear-off calendar sheet for a month and day given as macro parameters. Either value,
 * when absent, is taken from today's date in the server's default calendar. execute checks the
 * month, which may be a number 1–12 or a lowercase English name, and the day, which must be 1–31.
 * It then passes a localized month title, the day and two header colours to a Velocity template.
 */
package net.renveno.confluence.skin.core.macros;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TearOffCalendarMacro extends BaseMacro {

  private static final String MACRO_BODY_TEMPLATE =
    "net/renveno/confluence/skin/core/theme/templates/macros/tear-off-calendar.vm";
  /**
   * Lowercase names indexed 0–11, the same as Calendar.MONTH. They are both the accepted month
   * names and the i18n keys for the title, and matching is case-sensitive.
   */
  private final String monthName[] = { "january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december" };

  public boolean isInline() {
    return false;
  }

  public boolean hasBody() {
    return false;
  }

  public RenderMode getBodyRenderMode() {
    return RenderMode.NO_RENDER;
  }

  public String execute(Map macroParams, String body, RenderContext renderContext) throws MacroException {

    Integer day = null;
    Integer month = null;
    Calendar cal = Calendar.getInstance();

    if (StringUtils.isNotBlank((String) macroParams.get("month"))) {
      String monthParam = (String) macroParams.get("month");
      if (StringUtils.isNumeric(monthParam)) {
        // The parameter is 1-based and is converted to a 0-based index, so "3" becomes 2
        // ("march"). "0" gives -1 and "13" gives 12, and both are rejected.
        month = new Integer(monthParam).intValue() - 1;
        if (month.intValue() > 11 || month.intValue() < 0) {
          throw new MacroException("Invalid month: " + monthParam);
        }
      }
      // month is still null here only when the parameter was not all digits, so it is then looked
      // up as a name.
      if (month == null) {
        if (!Arrays.asList(monthName).contains(monthParam)) {
          throw new MacroException("Invalid month: " + monthParam);
        }
        month = Arrays.asList(monthName).indexOf(monthParam);
      }
    }

    // A non-numeric day, such as "-5", is ignored and today's day is used instead.
    if (StringUtils.isNotBlank((String) macroParams.get("day"))
      && StringUtils.isNumeric((String) macroParams.get("day"))) {
      day = new Integer((String) macroParams.get("day"));
      if (day.intValue() > 31 || day.intValue() <= 0) {
        throw new MacroException("Invalid day: " + day);
      }
    }

    // Defaults come from cal, so a month given without a day shows today's day-of-month under that
    // month's title.
    if (day == null) {
      day = cal.get(Calendar.DAY_OF_MONTH);
    }
    if (month == null) {
      month = cal.get(Calendar.MONTH);
    }

    Map<String, Object> context = MacroUtils.defaultVelocityContext();
    context.put("title", ConfluenceActionSupport.getTextStatic(monthName[month.intValue()]));
    context.put("content", day);
    context.put("color_header_background", macroParams.get("color_header_background"));
    context.put("color_header_font", macroParams.get("color_header_font"));

    return VelocityUtils.getRenderedTemplate(MACRO_BODY_TEMPLATE, context);
  }

}
