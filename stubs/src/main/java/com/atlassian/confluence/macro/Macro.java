// Stand-in for the wiki server's API.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/**
 * A macro of the storage format (XHTML) renderer.
 */
public interface Macro {

    enum BodyType {
        NONE, RICH_TEXT
    }

    enum OutputType {
        BLOCK, INLINE
    }

    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();
}
