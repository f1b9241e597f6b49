/*
 * Offline deactivation request with the same three snake_case fields as the activation request,
 * kept as its own type.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class AirgapDeactivationRequest {

    @SerializedName("policy_file")
    private String policyFile;
    @SerializedName("init_payload")
    private String initPayload;
    @SerializedName("request_code")
    private String requestCode;
}
