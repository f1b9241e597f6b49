/*
 * Mutable request for offline activation, built with its builder; Gson writes each field under its
 * snake_case JSON key.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class AirgapActivationRequest {

    /**
     * The generated toString prints all three values, policy text included.
     */
    @SerializedName("policy_file")
    private String policyFile;
    @SerializedName("init_payload")
    private String initPayload;
    @SerializedName("request_code")
    private String requestCode;
}
