/*
 * Immutable request that pairs a licence key with a shared key.
 */
package com.zallavik.dto.floating_server.airgap.generate.request;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class GenerateAirgapSignatureReq {
    String licenseKey;
    String sharedKey;
}
