// Stand-in for the wiki server: the servlet request, response and session of a command (spring-test's mocks).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;

/**
 * A request for a path with parameters (keys starting with "header." are headers, "upload.NAME=FILE"
 * uploads the local file as the multipart part NAME) in the server's one session, and a response
 * that records its status, redirect, cookies, headers and written text.
 */
public class Http {

    private static final MockHttpSession SESSION = new MockHttpSession();

    public final Map<String, String> parameters = new LinkedHashMap<String, String>();
    public final MockHttpServletRequest request;
    public final MockHttpServletResponse response = new MockHttpServletResponse();
    public final PrintWriter body;

    public Http(String path, Map<String, String> params) throws IOException {
        request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        request.setServerPort(8090);
        request.setSession(SESSION);
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            if (name.equalsIgnoreCase("header.cookie")) {
                String[] pair = param.getValue().split("=", 2);
                request.setCookies(new Cookie(pair[0], pair.length > 1 ? pair[1] : ""));
            } else if (name.startsWith("header.")) {
                request.addHeader(name.substring(7), param.getValue());
            } else if (name.startsWith("upload.")) {
                File file = new File(param.getValue());
                MockPart part = new MockPart(name.substring(7), file.getName(), Files.readAllBytes(file.toPath()));
                part.getHeaders().set("Content-Type", Files.probeContentType(file.toPath()));
                request.addPart(part);
                request.setContentType("multipart/form-data");
            } else {
                parameters.put(name, param.getValue());
                request.addParameter(name, param.getValue());
            }
        }
        response.setDefaultCharacterEncoding("UTF-8");
        body = response.getWriter();
    }

    /** What the response says: status, redirect, cookies, the headers set and the text written. */
    public String result() throws IOException {
        StringBuilder out = new StringBuilder().append(response.getStatus());
        if (response.getRedirectedUrl() != null) {
            out.append(' ').append(response.getRedirectedUrl());
        }
        for (Cookie cookie : response.getCookies()) {
            out.append(" cookie ").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        for (String name : response.getHeaderNames()) {
            if (!name.equals("Location") && !name.equals("Set-Cookie")) {
                out.append('\n').append(name).append(": ").append(response.getHeader(name));
            }
        }
        if (!response.getContentAsString().isEmpty()) {
            out.append('\n').append(response.getContentAsString());
        }
        return out.toString();
    }
}
