/*
 * Immutable request naming the product and licence key for an offline licence.
 */
package com.zallavik.dto.floating_server.license.generate;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class GenerateOfflineLicenseReq {
    String product;
    String licenseKey;
}
