/*
 * Mutable, builder-made request for offline deactivation, with setters from @Data. SerializedName
 * gives the multiword fields snake_case JSON keys, while username, password and product keep their
 * names.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class OfflineDeactivationRequest {

    @SerializedName("license_key")
    private String licenseKey;

    private String username;

    private String password;

    private String product;

    @SerializedName("hardware_id")
    private String hardwareId;

    @SerializedName("init_payload")
    private String initPayload;

    @SerializedName("request_code")
    private String requestCode;

}
