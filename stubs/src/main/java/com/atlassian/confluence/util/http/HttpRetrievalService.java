// Stand-in for the wiki server's API.
package com.atlassian.confluence.util.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches URLs over HTTP(S).
 */
public class HttpRetrievalService {

    private static final int TIMEOUT_MILLIS = 10000;

    public HttpResponse get(String url) throws IOException {
        URL target = new URL(url);
        if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol())) {
            throw new MalformedURLException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Connect and read timeouts are fixed at ten seconds here, whereas the server takes them
        // from its configuration.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.connect();
        connection.getResponseCode();
        return new HttpResponse(connection);
    }
}
