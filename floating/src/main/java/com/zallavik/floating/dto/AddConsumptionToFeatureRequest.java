/*
 * Immutable request body for adding consumptions to a feature. It holds a consumption count and a
 * feature identifier and is created through the Lombok builder.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public final class AddConsumptionToFeatureRequest {
    /**
     * Both fields are boxed, so either one can be left null when the builder does not set it.
     */
    private final Integer consumptions;
    private final String feature;
}
