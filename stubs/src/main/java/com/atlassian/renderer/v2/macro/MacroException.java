// Stand-in for the wiki server's API.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {

    public MacroException(String message) {
        super(message);
    }

    public MacroException(Throwable cause) {
        super(cause);
    }
}
