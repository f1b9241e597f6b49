/*
 * Carries a failure from the server side, either as an ordinary message-and-cause exception or
 * wrapping the server's ErrorResponse body. When a body is present, toString returns it.
 */
package com.zallavik.model.exceptions;

import com.zallavik.model.ErrorResponse;

public class ZallaVikServerException extends ZallaVikException {

    /**
     * Null in every constructor except the ErrorResponse one, so getServerError callers must
     * handle null.
     */
    private final ErrorResponse serverError;

    public ZallaVikServerException() {
        this.serverError = null;
    }

    public ZallaVikServerException(String message) {
        super(message);
        this.serverError = null;
    }

    public ZallaVikServerException(String message, Throwable cause) {
        super(message, cause);
        this.serverError = null;
    }

    public ZallaVikServerException(Throwable cause) {
        super(cause);
        this.serverError = null;
    }

    public ZallaVikServerException(ErrorResponse serverError) {
        this.serverError = serverError;
    }

    /**
     * The server's error body when there is one, else the usual exception text.
     */
    @Override
    public String toString() {
        return serverError != null ? serverError.toString() : super.toString();
    }

    public ErrorResponse getServerError() {
        return serverError;
    }

}
