/*
 * Immutable Gson-mapped view of a feature registered for a user, carrying its consumption limits,
 * overage settings, floating-device usage and owning license id.
 */
package com.zallavik.floating.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.time.ZonedDateTime;

import lombok.Value;

/**
 * Lombok makes each field private and final and adds getters, equals, hashCode and toString, so
 * values cannot be changed after deserialization.
 */
@Value
public class RegisterFeatureForUserResponse {
    Long id;
    String code;
    String name;
    @SerializedName(value = "feature_type")
    String featureType;
    @SerializedName(value = "expiry_date")
    ZonedDateTime expiryDate;
    @SerializedName(value = "max_consumption")
    Integer maxConsumption;
    @SerializedName(value = "total_consumptions")
    Integer totalConsumptions;
    @SerializedName(value = "allow_overages")
    Boolean allowOverages;
    @SerializedName(value = "max_overages")
    Integer maxOverages;
    @SerializedName(value = "allow_unlimited_consumptions")
    Boolean allowUnlimitedConsumptions;
    @SerializedName(value = "reset_consumption")
    Boolean resetConsumption;
    @SerializedName(value = "consumption_period")
    String consumptionPeriod;
    @SerializedName(value = "is_floating_cloud")
    Boolean isFloatingCloud;
    @SerializedName(value = "is_floating")
    Boolean isFloating;
    @SerializedName(value = "floating_in_use_devices")
    Integer floatingInUseDevices;
    /**
     * A raw JsonElement, so whatever JSON sits under the metadata key is kept unparsed.
     */
    JsonElement metadata;
    @SerializedName(value = "license_id")
    Long licenseId;
}
