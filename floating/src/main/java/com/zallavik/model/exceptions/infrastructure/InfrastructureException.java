/*
 * Unchecked wrapper that carries only a lower-level cause.
 */
package com.zallavik.model.exceptions.infrastructure;

public class InfrastructureException extends RuntimeException {

    public InfrastructureException(Throwable cause) {
        super(cause);
    }
}
