/*
 * ZallaVikException subtype built only from a message, without a cause.
 */
package com.zallavik.model.exceptions.validation;

import com.zallavik.model.exceptions.ZallaVikException;

public class ClientValidationException extends ZallaVikException {

    public ClientValidationException(String message) {
        super(message);
    }
}
