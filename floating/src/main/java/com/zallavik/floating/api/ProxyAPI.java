/*
 * Declares the Feign calls to the floating proxy: register, unregister and borrow, license lookup
 * and health, admin settings, offline and airgap license transfer, consumption counters, and
 * feature check and release. Paths are relative to whatever base URL the client is built against.
 * Calls returning feign.Response give the caller the raw status and body instead of a decoded DTO,
 * and the caller reads and closes that body. The add and remove product calls expand their
 * @QueryMap objects into query parameters, and removeLicense, being void, reports failure only
 * through errors.
 */
package com.zallavik.floating.api;

import com.zallavik.LicenseData;
import com.zallavik.dto.floating_server.add_consumption.request.AddConsumptionReq;
import com.zallavik.dto.floating_server.add_consumption.response.AddConsumptionResp;
import com.zallavik.dto.floating_server.add_feature_consumption.request.AddFeatureConsumptionReq;
import com.zallavik.dto.floating_server.add_feature_consumption.response.AddFeatureConsumptionResp;
import com.zallavik.dto.floating_server.add_product.query.AddLicenseQuery;
import com.zallavik.dto.floating_server.airgap.generate.request.GenerateAirgapSignatureReq;
import com.zallavik.dto.floating_server.airgap.license.request.AddAirgapLicenseReq;
import com.zallavik.dto.floating_server.license.generate.GenerateOfflineLicenseReq;
import com.zallavik.dto.floating_server.remove_product.query.RemoveLicenseQuery;
import com.zallavik.floating.dto.BorrowResponse;
import com.zallavik.floating.dto.ProxyFeatureRequest;
import com.zallavik.floating.dto.ProxyFeatureResponse;
import com.zallavik.floating.dto.ProxyRequest;
import com.zallavik.floating.dto.ProxyResponse;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;
import feign.Response;

public interface ProxyAPI {

    @RequestLine("POST /floating/register")
    @Headers("Content-Type: application/json")
    ProxyResponse register(ProxyRequest request);

    /**
     * Takes the same ProxyRequest body as register, but returns the reply as a plain String.
     */
    @RequestLine("POST /floating/unregister")
    @Headers("Content-Type: application/json")
    String unregister(ProxyRequest request);

    /**
     * The product argument is substituted into the query template and URL-encoded by Feign.
     */
    @RequestLine("GET /floating/license?product={product}")
    LicenseData getLicense(@Param("product") String product);

    /**
     * Returns the raw Response so the caller can judge health from the status code alone.
     */
    @RequestLine("GET /floating/health")
    Response health();

    /**
     * The old and new passwords are expanded into the query string of a GET request, which has no
     * body.
     */
    @RequestLine("GET /floating/setPassword?passwordOld={passwordOld}&passwordNew={passwordNew}")
    Response setPassword(@Param("passwordOld") String oldPassword, @Param("passwordNew") String newPassword);

    /**
     * apiKey and sharedKey are likewise passed only in the query string.
     */
    @RequestLine("GET /floating/setKeys?apiKey={apiKey}&sharedKey={sharedKey}")
    Response setKeys(@Param("apiKey") String apiKey, @Param("sharedKey") String sharedKey);

    /**
     * A parameterless GET; the caller inspects the raw Response to learn the outcome.
     */
    @RequestLine("GET /floating/unregister/all")
    Response unregisterAll();

    /**
     * Posts the same ProxyRequest as register and unregister, but decodes a BorrowResponse.
     */
    @RequestLine("POST /floating/borrow")
    @Headers("Content-Type: application/json")
    BorrowResponse borrow(ProxyRequest request);

    // Offline Floating
    @RequestLine("POST /license/generate")
    @Headers("Content-Type: application/json")
    Response generateOfflineLicense(GenerateOfflineLicenseReq request);

    @RequestLine("POST /floating/license/upload")
    @Headers("Content-Type: application/json")
    Response uploadOfflineLicense();

    // AddProduct
    @RequestLine("GET /addProduct")
    Response addLicense(@QueryMap AddLicenseQuery query);

    // RemoveProduct
    @RequestLine("GET /removeProduct")
    void removeLicense(@QueryMap RemoveLicenseQuery query);

    // Airgap Generate
    @RequestLine("POST /airgap/generate")
    @Headers("Content-Type: application/json")
    Response generateAirgapSignature(GenerateAirgapSignatureReq request);

    // Airgap Add License
    @RequestLine("POST /airgap/license")
    @Headers("Content-Type: application/json")
    Response addAirgapLicense(AddAirgapLicenseReq request);

    // Add Consumption
    @RequestLine("POST /add_consumption")
    @Headers("Content-Type: application/json")
    AddConsumptionResp addConsumption(AddConsumptionReq request);

    // Add Feature Consumption
    @RequestLine("POST /add_feature_consumption")
    @Headers("Content-Type: application/json")
    AddFeatureConsumptionResp addFeatureConsumption(AddFeatureConsumptionReq request);


    // Check License Feature
    @RequestLine("POST /check_license_feature")
    @Headers("Content-Type: application/json")
    ProxyFeatureResponse checkLicenseFeature(ProxyFeatureRequest request);

    // Feature Release Single
    @RequestLine("POST /feature_release")
    @Headers("Content-Type: application/json")
    String featureRelease(ProxyFeatureRequest request);

    // Feature Release All
    @RequestLine("POST /feature_release/all")
    @Headers("Content-Type: application/json")
    String featureReleaseAll(ProxyFeatureRequest request);

}
