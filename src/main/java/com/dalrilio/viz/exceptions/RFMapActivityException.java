package com.dalrilio.viz.exceptions;

/**
 * Thrown when a map widget is created in an activity that cannot hold one.
 */
public class RFMapActivityException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFMapActivityException(String message) {
        super(message);
    }
}
