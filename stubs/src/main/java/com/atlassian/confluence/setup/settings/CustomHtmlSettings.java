// Stand-in for the wiki server's API.
package com.atlassian.confluence.setup.settings;

/** HTML the administrator adds to every page. */
public class CustomHtmlSettings {
    private String beforeHeadEnd = "";
    private String afterBodyStart = "";
    private String beforeBodyEnd = "";

    public String getBeforeHeadEnd() {
        return beforeHeadEnd;
    }

    public void setBeforeHeadEnd(String beforeHeadEnd) {
        this.beforeHeadEnd = beforeHeadEnd;
    }

    public String getAfterBodyStart() {
        return afterBodyStart;
    }

    public void setAfterBodyStart(String afterBodyStart) {
        this.afterBodyStart = afterBodyStart;
    }

    public String getBeforeBodyEnd() {
        return beforeBodyEnd;
    }

    public void setBeforeBodyEnd(String beforeBodyEnd) {
        this.beforeBodyEnd = beforeBodyEnd;
    }
}
