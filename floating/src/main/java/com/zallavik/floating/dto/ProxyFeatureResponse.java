/*
 * Immutable feature code, name and type returned by the floating server.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class ProxyFeatureResponse {
    String code;
    String name;
    String featureType;
}
