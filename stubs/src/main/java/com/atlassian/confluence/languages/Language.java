// Stand-in for the wiki server's API.
package com.atlassian.confluence.languages;

import java.util.Locale;

/** An installed language of the user interface, named in its own language. */
public class Language {
    private final Locale locale;

    public Language(Locale locale) {
        this.locale = locale;
    }

    /** For example "de_DE". */
    public String getName() {
        return locale.toString();
    }

    public Locale getLocale() {
        return locale;
    }

    /** For example "Deutsch (Deutschland)". */
    public String getDisplayName() {
        return locale.getDisplayName(locale);
    }

    /** For example "Deutsch"; "français" for French. */
    public String getDisplayLanguage() {
        return locale.getDisplayLanguage(locale);
    }

    /** The display language with a capital first letter. */
    public String getCapitalDisplayLanguage() {
        String language = getDisplayLanguage();
        return language.isEmpty() ? language : language.substring(0, 1).toUpperCase(locale) + language.substring(1);
    }

    public String getFlagUrl() {
        return "/images/icons/flags/" + locale.getCountry().toLowerCase() + ".png";
    }
}
