/*
 * Holds only the response code from an offline deactivation reply.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AirgapDeactivationResponse {

    @SerializedName("response_code")
    private String responseCode;

}
