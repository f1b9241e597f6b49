package com.zallavik.model.exceptions;

/**
 * Signals a configuration that is missing a value or combines options that are not allowed.
 */
public class ConfigurationException extends ZallaVikException {

    public ConfigurationException(String message) {
        super(message);
    }
}
