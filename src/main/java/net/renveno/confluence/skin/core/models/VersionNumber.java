/*
 * Parses a dotted version string into three integer parts and orders versions part by part, with
 * parts missing from the input left at 0, so "7" equals "7.0.0". The String overloads of the
 * comparison helpers parse their argument first. getConfluenceVersion wraps the running Confluence
 * version so callers can test it against a threshold string.
 */
package net.renveno.confluence.skin.core.models;

import com.atlassian.confluence.util.GeneralUtil;

import org.apache.commons.lang.StringUtils;

public class VersionNumber implements Comparable<VersionNumber> {
    private Integer major = 0;
    private Integer minor = 0;
    private Integer micro = 0;

    public VersionNumber(String version) {
        if (version != null) {
            String[] parts = version.trim().split("\\.");
            switch (parts.length) {
                case 1:
                    this.major = parseNumber(parts[0]);
                    break;
                case 2:
                    this.major = parseNumber(parts[0]);
                    this.minor = parseNumber(parts[1]);
                    break;
                default:
                    if (parts.length >= 3) {
                        this.major = parseNumber(parts[0]);
                        this.minor = parseNumber(parts[1]);
                        this.micro = parseNumber(parts[2]);
                    }
                    break;
            }
        }
    }

    /**
     * Numeric parts parse as a whole; otherwise only a leading digit is kept, so "3-beta" gives 3
     * and "12a" gives 1, and a part starting with a non-digit gives 0.
     */
    private Integer parseNumber(String part) {
        if (StringUtils.isNumeric(part)) {
            return new Integer(part);
        } else {
            char c = part.charAt(0);
            if (c >= '0' && c <= '9') {
                return new Integer(c + "");
            }
        }
        return 0;
    }

    /**
     * Compares major, then minor, then micro, so "5.10" is newer than "5.9.3" because 10 beats 9
     * before micro is looked at.
     */
    public int compareTo(VersionNumber version) {
        if (version == null) {
            throw new NullPointerException();
        }
        int result = this.major.compareTo(version.major);
        if (result == 0) {
            result = this.minor.compareTo(version.minor);
            if (result == 0) {
                result = this.micro.compareTo(version.micro);
            }
        }
        return result;
    }

    public boolean isLowerOrSameThan(VersionNumber version) {
        return compareTo(version) <= 0;
    }
    public boolean isLowerOrSameThan(String version) {
        return isLowerOrSameThan(new VersionNumber(version));
    }

    public boolean isOlderThan(VersionNumber version) {
        return compareTo(version) < 0;
    }

    public boolean isOlderThan(String version) {
        return isOlderThan(new VersionNumber(version));
    }

    public boolean isMinimum(VersionNumber version) {
        return !isOlderThan(version);
    }

    public boolean isMinimum(String version) {
        return isMinimum(new VersionNumber(version));
    }

    /**
     * Always three parts, so a version parsed from "6" prints as "6.0.0".
     */
    public String getVersion() {
        return this.major + "." + this.minor + "." + this.micro;
    }

    public static VersionNumber getConfluenceVersion() {
        return new VersionNumber(GeneralUtil.getVersionNumber());
    }

}
