// Stand-in for the wiki server's API.
package com.atlassian.confluence.api.service.exceptions;

public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
