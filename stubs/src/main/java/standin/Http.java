// Stand-in for the wiki server: the servlet request, response and session of a command.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * A request for a path with parameters (keys starting with "header." are headers, "upload.NAME=FILE"
 * uploads the local file as the multipart part NAME), and a response that records its status,
 * redirect, cookies, headers and written text. Members no job calls answer null.
 */
public class Http {

    private static final Map<String, Object> SESSION = new HashMap<String, Object>();

    public final Map<String, String> parameters = new LinkedHashMap<String, String>();
    public final Map<String, String> headers = new HashMap<String, String>();
    public final Map<String, Object> attributes = new HashMap<String, Object>();
    public final Map<String, File> uploads = new LinkedHashMap<String, File>();
    public final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
    public final StringWriter body = new StringWriter();
    public final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();
    public final String path;
    public int status = 200;
    public String redirect;
    public final HttpServletRequest request;
    public final HttpServletResponse response;

    public Http(String path, Map<String, String> params) {
        this.path = path;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("header.")) {
                headers.put(param.getKey().substring(7).toLowerCase(), param.getValue());
            } else if (param.getKey().startsWith("upload.")) {
                uploads.put(param.getKey().substring(7), new File(param.getValue()));
            } else {
                parameters.put(param.getKey(), param.getValue());
            }
        }
        request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> request(method.getName(), args));
        response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> response(method.getName(), args));
    }

    private Object request(String method, Object[] args) {
        switch (method) {
            case "getParameter":
                return parameters.get(args[0]);
            case "getParameterValues":
                return parameters.containsKey(args[0]) ? new String[]{parameters.get(args[0])} : null;
            case "getParameterNames":
                return Collections.enumeration(parameters.keySet());
            case "getParameterMap": {
                Map<String, String[]> map = new LinkedHashMap<String, String[]>();
                parameters.forEach((k, v) -> map.put(k, new String[]{v}));
                return map;
            }
            case "getHeader":
                return headers.get(((String) args[0]).toLowerCase());
            case "getMethod":
                return "GET";
            case "getContextPath":
                return "";
            case "getRequestURI":
            case "getServletPath":
                return path;
            case "getRequestURL":
                return new StringBuffer("http://localhost:8090").append(path);
            case "getCookies": {
                String cookie = headers.get("cookie");
                if (cookie == null) {
                    return null;
                }
                String[] pair = cookie.split("=", 2);
                return new Cookie[]{new Cookie(pair[0], pair.length > 1 ? pair[1] : "")};
            }
            case "getAttribute":
                return attributes.get(args[0]);
            case "setAttribute":
                return attributes.put((String) args[0], args[1]);
            case "removeAttribute":
                return attributes.remove(args[0]);
            case "getSession":
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpSession.class},
                        (proxy, m, a) -> session(m.getName(), a));
            case "getContentType":
                return uploads.isEmpty() ? headers.get("content-type") : "multipart/form-data";
            case "getParts": {
                List<Part> parts = new ArrayList<Part>();
                uploads.forEach((name, file) -> parts.add((Part) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{Part.class}, (proxy, m, a) -> part(name, file, m.getName()))));
                return parts;
            }
            case "hashCode":
                return System.identityHashCode(this);
            case "equals":
                return args[0] == request;
            default:
                return null;
        }
    }

    private static Object part(String name, File file, String method) throws IOException {
        switch (method) {
            case "getName":
                return name;
            case "getSubmittedFileName":
                return file.getName();
            case "getContentType":
                return Files.probeContentType(file.toPath());
            case "getInputStream":
                return Files.newInputStream(file.toPath());
            default:
                return null;
        }
    }

    private static Object session(String method, Object[] args) {
        switch (method) {
            case "getAttribute":
                return SESSION.get(args[0]);
            case "setAttribute":
                return SESSION.put((String) args[0], args[1]);
            case "removeAttribute":
                return SESSION.remove(args[0]);
            case "getAttributeNames":
                return Collections.enumeration(SESSION.keySet());
            default:
                return null;
        }
    }

    private Object response(String method, Object[] args) {
        switch (method) {
            case "sendRedirect":
                status = 302;
                redirect = (String) args[0];
                return null;
            case "setStatus":
            case "sendError":
                status = (Integer) args[0];
                return null;
            case "getStatus":
                return status;
            case "setHeader":
                return responseHeaders.put((String) args[0], (String) args[1]);
            case "setContentType":
                return responseHeaders.put("Content-Type", (String) args[0]);
            case "addCookie":
                return cookies.put(((Cookie) args[0]).getName(), (Cookie) args[0]);
            case "getWriter":
                return new PrintWriter(body, true);
            case "encodeRedirectURL":
            case "encodeURL":
                return args[0];
            default:
                return null;
        }
    }

    /** What the response says: status, redirect and text written. */
    public String result() {
        StringBuilder out = new StringBuilder().append(status);
        if (redirect != null) {
            out.append(' ').append(redirect);
        }
        for (Cookie cookie : cookies.values()) {
            out.append(" cookie ").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        responseHeaders.forEach((name, value) -> out.append('\n').append(name).append(": ").append(value));
        if (body.getBuffer().length() > 0) {
            out.append('\n').append(body);
        }
        return out.toString();
    }
}
