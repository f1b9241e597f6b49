/*
 * Carries cloud connection settings (API and shared keys, base URL and prefix, OAuth client
 * credentials, crypto provider, and key and certificate paths). It is built through Lombok's
 * builder, and Gson maps each field to a snake_case JSON key.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Data;

/**
 * Cloud configuration update request
 */
@Data
@Builder
public class CloudConfigUpdateRequest {
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("shared_key")
    private String sharedKey;
    @SerializedName("base_url")
    private String baseUrl;
    @SerializedName("api_prefix")
    private String apiPrefix;
    /**
     * Boxed Boolean, like useOAuth, so the flag can stay null instead of defaulting to false.
     */
    @SerializedName("use_hardware_key")
    private Boolean useHardwareKey;
    @SerializedName("use_oauth")
    private Boolean useOAuth;
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("client_secret")
    private String clientSecret;
    @SerializedName("crypto_provider_key")
    private String cryptoProviderKey;
    @SerializedName("private_key_path")
    private String privateKeyPath;
    @SerializedName("certificate_path")
    private String certificatePath;
}
