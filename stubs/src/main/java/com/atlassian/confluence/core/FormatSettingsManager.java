// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

/** The site's date and time patterns (java.text.SimpleDateFormat). */
public class FormatSettingsManager {
    private String dateFormat = "MMM dd, yyyy";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm";

    public String getDateFormat() {
        return dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
}
