// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Formats dates with the site's patterns, in a time zone and the current user's locale. */
public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public String format(Date date) {
        return format(formatSettingsManager.getDateFormat(), date);
    }

    public String formatDateTime(Date date) {
        return format(formatSettingsManager.getDateTimeFormat(), date);
    }

    private String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
