/*
 * Unchecked exception that carries no message or cause.
 */
package com.pelmelix.signaltracker;

public class CustomException extends RuntimeException {

    public CustomException() {
        super();
    }
}
