// Stand-in for the wiki server: the REST module's dispatcher.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.sun.jersey.core.spi.factory.AbstractRuntimeDelegate;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.RuntimeDelegate;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.beans.SimpleTypeConverter;

/**
 * Finds the resource method for an HTTP method and path under /rest, binds its path and query
 * parameters (k=v; a multipart file part is read from the file named), its context and its JSON body,
 * calls it and prints the status and the JSON entity. Without a logged-in user only methods and
 * classes marked @AnonymousAllowed answer; the others give 401.
 */
class Rest {

    private static final ObjectMapper JSON = new ObjectMapper();

    static {
        RuntimeDelegate.setInstance(new AbstractRuntimeDelegate() {
            public <T> T createEndpoint(Application application, Class<T> type) {
                throw new UnsupportedOperationException();
            }
        });
        JSON.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    }

    static String call(WikiServer server, List<Class<?>> resources, String httpMethod, String path,
            Map<String, String> params, String body) throws Exception {
        for (Class<?> resource : resources) {
            for (Method method : resource.getMethods()) {
                Matcher matcher = template(resource, method).matcher(path);
                // The first method in reflection order whose template and verb match answers here,
                // unlike JAX-RS, which prefers the template with the most literal characters and
                // answers 405 when only the verb differs; here that case falls through to 404.
                if (matcher.matches() && httpMethod.equalsIgnoreCase(httpMethod(method))) {
                    if (AuthenticatedUserThreadLocal.get() == null && !resource.isAnnotationPresent(AnonymousAllowed.class)
                            && !method.isAnnotationPresent(AnonymousAllowed.class)) {
                        return "401";
                    }
                    Object[] args = arguments(server, method, matcher, params, body);
                    Object result;
                    try {
                        result = method.invoke(server.bean(HostContainer.class).create(resource), args);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                    if (result instanceof Response) {
                        Response response = (Response) result;
                        return response.getStatus() + (response.getEntity() == null ? "" : " " + JSON.writeValueAsString(response.getEntity()));
                    }
                    // A void method or a null result prints as "200 null" here, where JAX-RS
                    // answers 204 with no body.
                    return "200 " + JSON.writeValueAsString(result);
                }
            }
        }
        return "404";
    }

    private static String httpMethod(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            HttpMethod http = annotation.annotationType().getAnnotation(HttpMethod.class);
            if (http != null) {
                return http.value();
            }
        }
        return null;
    }

    /** The path of a resource method as a pattern, {name} standing for one path segment. */
    private static Pattern template(Class<?> resource, Method method) {
        String path = resource.getAnnotation(Path.class).value();
        if (method.isAnnotationPresent(Path.class)) {
            path += "/" + method.getAnnotation(Path.class).value();
        }
        path = ("/" + path).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
        // A template variable's own regex after the colon is dropped and [^/]+ used instead,
        // unlike JAX-RS, which matches that regex.
        return Pattern.compile(path.replaceAll("\\{(\\w+)(:[^}]*)?\\}", "(?<$1>[^/]+)"));
    }

    private static Object[] arguments(WikiServer server, Method method, Matcher matcher, Map<String, String> params,
            String body) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        SimpleTypeConverter converter = new SimpleTypeConverter();
        for (int i = 0; i < types.length; i++) {
            String value = null;
            String defaultValue = null;
            boolean bound = false;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof PathParam) {
                    value = matcher.group(((PathParam) annotation).value());
                    bound = true;
                } else if (annotation instanceof QueryParam) {
                    value = params.get(((QueryParam) annotation).value());
                    bound = true;
                } else if (annotation instanceof DefaultValue) {
                    defaultValue = ((DefaultValue) annotation).value();
                } else if (annotation instanceof MultipartFormParam) {
                    File file = new File(params.get(((MultipartFormParam) annotation).value()));
                    args[i] = new FilePart(file.getName(), Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
                } else if (annotation instanceof Context) {
                    // Any @Context parameter gets the servlet request, whatever its declared type,
                    // where JAX-RS injects by type.
                    args[i] = ServletContextThreadLocal.getRequest();
                }
            }
            if (bound) {
                args[i] = converter.convertIfNecessary(value == null ? defaultValue : value, types[i]);
            } else if (args[i] == null && body != null) {
                args[i] = JSON.readValue(body, types[i]);
            }
        }
        return args;
    }
}
