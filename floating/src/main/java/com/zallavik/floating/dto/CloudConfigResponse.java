/*
 * Immutable cloud settings read from JSON. Their snake_case keys map to these fields through
 * Gson's SerializedName, for example api_prefix to apiPrefix. The Boolean flags stay null when
 * their key is absent.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

@Value
public class CloudConfigResponse {
    @SerializedName("api_key")
    String apiKey;
    @SerializedName("shared_key")
    String sharedKey;
    @SerializedName("base_url")
    String baseUrl;
    @SerializedName("api_prefix")
    String apiPrefix;
    @SerializedName("use_hardware_key")
    Boolean useHardwareKey;
    @SerializedName("use_oauth")
    Boolean useOAuth;
    @SerializedName("client_id")
    String clientId;
    @SerializedName("client_secret")
    String clientSecret;
    @SerializedName("crypto_provider_key")
    String cryptoProviderKey;
    @SerializedName("private_key_path")
    String privateKeyPath;
    @SerializedName("certificate_path")
    String certificatePath;
}
