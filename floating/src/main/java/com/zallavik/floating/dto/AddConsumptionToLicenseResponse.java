/*
 * Response for adding consumptions to a license. It has mutable package-private fields and no
 * accessors, and Gson fills them by reflection using the snake_case names.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

public class AddConsumptionToLicenseResponse {
    /**
     * `id` has no annotation, so it maps to the JSON key `id` as written.
     */
    Long id;
    @SerializedName("allow_negative_consumptions")
    Boolean allowNegativeConsumptions;
    @SerializedName("allow_overages")
    Boolean allowOverages;
    @SerializedName("allow_unlimited_consumptions")
    Boolean allowUnlimitedConsumptions;
    @SerializedName("consumption_period")
    String consumptionPeriod;
    @SerializedName("max_consumptions")
    Integer maxConsumptions;
    @SerializedName("max_overages")
    Integer maxOverages;
    @SerializedName("reset_consumption")
    Boolean resetConsumption;
    @SerializedName("total_consumptions")
    Integer totalConsumptions;
}
