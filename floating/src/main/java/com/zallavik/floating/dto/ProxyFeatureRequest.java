/*
 * Immutable user, product and feature sent to the floating server.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProxyFeatureRequest {
    String user;
    String product;
    String feature;
}
