/*
 * Collects the text lines one import reports; callers append through the getters, which hand out
 * the live lists rather than copies.
 */
package net.renveno.confluence.skin.core.themeconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages and errors of one import.
 */
public class ImportResult {

    private final List<String> messages = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getErrors() {
        return errors;
    }
}
