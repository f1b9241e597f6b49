/*
 * Immutable parameters holding the licence key and shared key for an air-gap signature.
 */
package com.zallavik.dto.proxy_floating_service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class GenerateAirgapSignatureParams {
    String licenseKey;
    String sharedKey;
}
