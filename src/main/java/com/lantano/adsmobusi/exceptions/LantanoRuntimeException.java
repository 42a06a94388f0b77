/*
 * Unchecked exception; RequestParams throws it when a required permission is missing.
 */
package com.lantano.adsmobusi.exceptions;

public class LantanoRuntimeException extends RuntimeException {

    public LantanoRuntimeException(String message) {
        super(message);
    }
}
