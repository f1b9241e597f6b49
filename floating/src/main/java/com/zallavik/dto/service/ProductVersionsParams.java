/*
 * Immutable env and channel parameters for a product versions lookup.
 */
package com.zallavik.dto.service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProductVersionsParams {
    String env;
    String channel;
}
