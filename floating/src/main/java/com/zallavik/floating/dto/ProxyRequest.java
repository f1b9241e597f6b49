/*
 * Immutable user and product that identify a floating server registration.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProxyRequest {
    String user;
    String product;
}
