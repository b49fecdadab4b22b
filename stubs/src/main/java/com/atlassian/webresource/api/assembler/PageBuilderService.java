// Stand-in for the wiki server's API.
package com.atlassian.webresource.api.assembler;

/**
 * Gives the assembler of the page being built. The server starts a new page (reset()) before
 * each request and reads what was required through assembler().resources().
 */
public class PageBuilderService {

    private WebResourceAssembler assembler = new WebResourceAssembler();

    public synchronized WebResourceAssembler assembler() {
        return assembler;
    }

    public synchronized void reset() {
        assembler = new WebResourceAssembler();
    }
}
