package com.obvefen.sdk.exception;

/**
 * Thrown when the server's answer to a session start cannot be used.
 */
public class SessionInitializationFailureException extends RuntimeException {

    public SessionInitializationFailureException(String message) {
        super(message);
    }
}
