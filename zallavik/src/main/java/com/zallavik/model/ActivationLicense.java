/*
 * License identity used for activation, adding a password to LicenseIdentity. One factory sets
 * only username and password, the other only the license key, and every unset field stays null.
 */
package com.zallavik.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public final class ActivationLicense extends LicenseIdentity {

    private final String password;

    public static ActivationLicense fromUsername(String username, String password) {
        return builder().username(username).password(password).build();
    }

    public static ActivationLicense fromKey(String license) {
        return builder().licenseKey(license).build();
    }
}
