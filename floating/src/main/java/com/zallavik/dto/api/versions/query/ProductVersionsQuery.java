/*
 * Immutable query for the GET /versions call; here licenseId is a Long.
 */
package com.zallavik.dto.api.versions.query;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProductVersionsQuery {
    String hardwareId;
    String product;
    String licenseKey;
    String username;
    Long licenseId;
    String env;
    String channel;
}
