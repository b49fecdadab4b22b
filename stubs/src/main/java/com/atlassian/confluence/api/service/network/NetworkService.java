// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.service.network;

public class NetworkService {
}
