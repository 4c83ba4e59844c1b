package com.dalrilio.viz.exceptions;

/**
 * Thrown when a data provider cannot load or read its data.
 */
public class RFDataProviderException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFDataProviderException(String message) {
        super(message);
    }
}
