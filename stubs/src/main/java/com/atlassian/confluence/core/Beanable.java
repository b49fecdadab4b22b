// Stand-in for the wiki server's API.
package com.atlassian.confluence.core;

/** An action whose result is the JSON of its bean. */
public interface Beanable {
    Object getBean();
}
