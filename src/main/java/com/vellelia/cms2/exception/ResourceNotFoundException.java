/*
 * Unchecked exception that Spring maps to an HTTP 404 response through @ResponseStatus;
 * constructors given a resource URI build the message from it and keep the URI for getResourceUri,
 * while the others leave the URI null.
 */
package com.vellelia.cms2.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 20130822L;
    
    private final String resourceUri;
    
    /**
     * For example, "/pages/home" gives "/pages/home NOT FOUND"; a null URI gives "null NOT FOUND".
     */
    private static String makeMessage(String resourceUri) {
        return String.format("%s NOT FOUND", resourceUri);
    }

    public ResourceNotFoundException() {
        super();
        // The no-argument and cause-only constructors have no URI, so getResourceUri returns null
        // for them.
        this.resourceUri = null;
    }

    public ResourceNotFoundException(String resourceUri) {
        super(makeMessage(resourceUri));
        this.resourceUri = resourceUri;
    }

    public ResourceNotFoundException(String resourceUri, Throwable cause) {
        super(makeMessage(resourceUri), cause);
        this.resourceUri = resourceUri;
    }

    public ResourceNotFoundException(Throwable cause) {
        super(cause);
        this.resourceUri = null;
    }

    public ResourceNotFoundException(String resourceUri, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(makeMessage(resourceUri), cause, enableSuppression, writableStackTrace);
        this.resourceUri = resourceUri;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    
    
}
