/*
 * Immutable reply to adding a license; Lombok supplies the builder and getters, and Gson maps
 * licenseId to the license_id JSON key.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddLicenseResponse {
    private String message;
    @SerializedName("license_id")
    private Long   licenseId;
    private String product;
    private String status;
}
