package com.zallavik.model;

import lombok.Data;
import lombok.experimental.SuperBuilder;

/**
 * Names a license either by its key or by a username; equal identities name the same license.
 */
@Data
@SuperBuilder
public class LicenseIdentity {
    private final String licenseKey;
    private final String username;
    private final Long licenseId;

    public String getIdentity() {
        return licenseKey != null ? licenseKey : username;
    }
}
