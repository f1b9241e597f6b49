/*
 * Immutable response describing a feature's consumption and floating settings after consumptions
 * are added. `@SerializedName` maps the JSON's snake_case keys onto the camelCase fields. Boxed
 * types let JSON keys that are absent stay null.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class AddConsumptionToFeatureResponse {
    /**
     * With no annotation, `id` is read from the JSON key of the same name.
     */
    private final Long id;

    @SerializedName("allow_negative_consumptions")
    private final Boolean allowNegativeConsumptions;

    @SerializedName("allow_overages")
    private final Boolean allowOverages;

    @SerializedName("allow_unlimited_consumptions")
    private final Boolean allowUnlimitedConsumptions;

    @SerializedName("consumption_period")
    private final String consumptionPeriod;

    @SerializedName("max_consumptions")
    private final Integer maxConsumptions;

    @SerializedName("max_overages")
    private final Integer maxOverages;

    @SerializedName("reset_consumption")
    private final Boolean resetConsumption;

    @SerializedName("total_consumptions")
    private final Integer totalConsumptions;

    @SerializedName("floating_timeout")
    private final Long floatingTimeout;

    @SerializedName("floating_users")
    private final Integer floatingUsers;

    /**
     * For a boxed `Boolean` field, Lombok names the getter `getIsFloating()`, not `isFloating()`.
     */
    @SerializedName("is_floating")
    private final Boolean isFloating;

    @SerializedName("is_floating_cloud")
    private final Boolean isFloatingCloud;
}
