// Stand-in for the wiki server's API.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {

    public XhtmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
