/*
 * Immutable request with an air-gap licence policy, key, policy id and confirmation code.
 */
package com.zallavik.dto.floating_server.airgap.license.request;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddAirgapLicenseReq {
    String licensePolicy;
    String licenseKey;
    String policyId;
    String confirmationCode;
}
