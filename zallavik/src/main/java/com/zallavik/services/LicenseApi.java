/*
 * Declares the license API's calls for Retrofit; each returns a Single that makes the HTTP call
 * only when subscribed. POST calls send their request as a JSON body, and GET calls take a map the
 * caller has already built.
 */
package com.zallavik.services;

import com.zallavik.LicenseData;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.CheckResponse;
import com.zallavik.dto.ConsumptionRequest;
import com.zallavik.dto.FeatureConsumptionRequest;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;

import java.util.Map;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Retrofit endpoints of the license API, relative to the configuration's API URL. GET requests
 * carry their request's fields as snake_case query parameters.
 */
public interface LicenseApi {

    @POST("activate_license")
    Single<LicenseData> activateLicense(@Body ActivationRequest request);

    @GET("check_license")
    Single<CheckResponse> checkLicense(@QueryMap Map<String, String> request);

    /**
     * The reply is read as plain text; LicenseService compares it with license_deactivated.
     */
    @POST("deactivate_license")
    Single<String> deactivateLicense(@Body LicenseRequest request);

    /**
     * The caller ignores the reply body; only the success or failure of the call matters.
     */
    @POST("add_consumption")
    Single<ResponseBody> addConsumption(@Body ConsumptionRequest request);

    @POST("add_feature_consumption")
    Single<ResponseBody> addFeatureConsumption(@Body FeatureConsumptionRequest request);

    @GET("installation_file")
    Single<InstallationFile> installationFile(@QueryMap Map<String, String> request);

    @GET("check_license_feature")
    Single<LicenseFeature> checkLicenseFeature(@QueryMap Map<String, String> request);
}
