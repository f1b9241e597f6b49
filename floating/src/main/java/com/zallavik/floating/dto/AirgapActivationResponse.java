/*
 * Gson target for an offline activation reply; it has no builder, so Gson or the setters fill it.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AirgapActivationResponse {

    @SerializedName("response_code")
    private String responseCode;
    /**
     * A boxed Long, so it stays null when the reply has no license_id.
     */
    @SerializedName("license_id")
    private Long   licenseId;
}
