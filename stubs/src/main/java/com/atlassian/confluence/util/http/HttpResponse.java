// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The answer to a request of the HttpRetrievalService.
 */
public class HttpResponse {

    private final HttpURLConnection connection;

    HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** The values of a header, none if it is missing. */
    public String[] getHeaders(String name) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue().toArray(new String[0]);
            }
        }
        return new String[0];
    }

    /** The body; an error status gives an IOException. */
    public InputStream getResponse() throws IOException {
        return connection.getInputStream();
    }

    /** Releases the response and its stream; called when the response is no longer needed. */
    public void finish() {
        connection.disconnect();
    }
}
