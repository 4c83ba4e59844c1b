package com.dalrilio.viz.exceptions;

/**
 * Thrown when an action cannot be built or run.
 */
public class RFActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFActionException(String message) {
        super(message);
    }
}
