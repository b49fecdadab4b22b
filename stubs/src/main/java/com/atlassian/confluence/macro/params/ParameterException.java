// Stand-in for the wiki server's API.
package com.atlassian.confluence.macro.params;

public class ParameterException extends Exception {

    public ParameterException(String message) {
        super(message);
    }
}
