/*
 * Signals an expired license, always carrying the same fixed message text.
 */
package com.zallavik.model.exceptions;

public class LicenseExpiredException extends ZallaVikException {
    
    public LicenseExpiredException() {
        super("License has expired");
    }
    
}
