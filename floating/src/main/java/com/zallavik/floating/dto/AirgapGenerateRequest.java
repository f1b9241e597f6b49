/*
 * Builder-made request pairing an initialization code with a license key and product, sent as
 * JSON.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
public class AirgapGenerateRequest {

    @SerializedName("initialization_code")
    private String initializationCode;
    @SerializedName("license_key")
    private String licenseKey;
    /**
     * The annotation repeats the field name, so the JSON key stays product even if the field is
     * renamed.
     */
    @SerializedName("product")
    private String product;

}
