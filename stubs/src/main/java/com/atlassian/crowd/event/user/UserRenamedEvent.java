// Stand-in for the wiki server's API.
package com.atlassian.crowd.event.user;

public class UserRenamedEvent {
}
