// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

/** The site's date and time patterns (java.text.SimpleDateFormat). */
public class FormatSettingsManager {
    private String dateFormat = "MMM dd, yyyy";
    private String timeFormat = "h:mm a";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm";

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
