// Stand-in for the wiki server's API.
package com.atlassian.confluence.search.service;

/**
 * Content types a site search can be limited to.
 */
public enum ContentTypeEnum {
    PAGE, BLOG, SPACE_DESCRIPTION, PERSONAL_SPACE_DESCRIPTION
}
