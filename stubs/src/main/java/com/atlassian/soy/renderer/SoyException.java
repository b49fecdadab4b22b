// Stand-in for the wiki server's API.
package com.atlassian.soy.renderer;

public class SoyException extends Exception {

    public SoyException(String message) {
        super(message);
    }
}
