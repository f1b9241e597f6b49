/*
 * Signals that a license has used up its allowed number of consumptions.
 */
package com.zallavik.model.exceptions;

public class ConsumptionException extends ZallaVikException {

    public ConsumptionException() {
        super("Maximum number of consumptions reached");
    }
}
