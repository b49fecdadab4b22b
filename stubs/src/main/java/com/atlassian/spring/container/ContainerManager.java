// Stand-in for the wiki server's API.
package com.atlassian.spring.container;

import org.springframework.context.ApplicationContext;

/** Static access to the server's components, by bean name. */
public class ContainerManager {

    private static volatile ApplicationContext context;

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /** The component of that bean name, or null when there is none. */
    public static Object getComponent(String name) {
        ApplicationContext ctx = context;
        return ctx != null && ctx.containsBean(name) ? ctx.getBean(name) : null;
    }
}
