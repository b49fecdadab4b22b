// Stand-in for the wiki server's API.
package com.atlassian.plugin.hostcontainer;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Creates plug-in objects as the host does: constructor arguments from the server's components,
 * then setters by bean name.
 */
public class HostContainer {

    private final ApplicationContext applicationContext;

    public HostContainer(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public <T> T create(Class<T> type) {
        AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();
        Object bean = factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        factory.autowireBeanProperties(bean, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        return type.cast(bean);
    }
}
