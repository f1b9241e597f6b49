package com.zallavik.model.exceptions;

/**
 * Base of the SDK's exceptions; unchecked, so callers catch it only where they can act on it.
 */
public class ZallaVikException extends RuntimeException {

    public ZallaVikException() {
    }

    public ZallaVikException(String message) {
        super(message);
    }

    public ZallaVikException(String message, Throwable cause) {
        super(message, cause);
    }

    public ZallaVikException(Throwable cause) {
        super(cause);
    }
}
