/*
 * Immutable builder-made request body for adding consumptions to a license, with optional overage
 * settings.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode
@ToString
public final class AddConsumptionToLicenseRequest {
    @SerializedName("allow_overages")
    private final Boolean allowOverages;
    private final Integer consumptions;
    private final Integer maxOverages;
}
