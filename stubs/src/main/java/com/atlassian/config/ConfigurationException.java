// Stand-in for the wiki server's API.
package com.atlassian.config;

public class ConfigurationException extends Exception {
}
