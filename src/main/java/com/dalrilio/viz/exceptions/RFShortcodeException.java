package com.dalrilio.viz.exceptions;

/**
 * Thrown when a shortcode cannot be created or evaluated.
 */
public class RFShortcodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFShortcodeException(String message) {
        super(message);
    }
}
