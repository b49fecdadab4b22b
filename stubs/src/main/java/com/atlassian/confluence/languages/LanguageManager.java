// Stand-in for the wiki server's API.
package com.atlassian.confluence.languages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The languages installed on the site. */
public class LanguageManager {
    private final List<Language> languages = new ArrayList<>(Arrays.asList(
            new Language(Locale.UK), new Language(Locale.GERMANY), new Language(Locale.FRANCE)));

    /** A new list of the installed languages. */
    public List<Language> getLanguages() {
        return new ArrayList<>(languages);
    }

    /** The installed language of that name ("de_DE"), or null. */
    public Language getLanguage(String name) {
        for (Language language : languages) {
            if (language.getName().equals(name)) {
                return language;
            }
        }
        return null;
    }
}
