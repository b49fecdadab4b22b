// Stand-in for the wiki server's API.
package com.atlassian.sal.api.message;

/** An i18n key with its arguments, as reported by upgrade tasks. */
public interface Message {
}
