/*
 * Immutable, builder-made parameters: air-gap licence policy, key, policy id and confirmation
 * code.
 */
package com.zallavik.dto.proxy_floating_service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddAirgapLicenseParams {
    String licensePolicy;
    String licenseKey;
    String policyId;
    String confirmationCode;
}
