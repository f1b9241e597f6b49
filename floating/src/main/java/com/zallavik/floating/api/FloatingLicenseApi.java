/*
 * Declares the floating licence calls as a Feign interface, where the RequestLine of each method
 * gives the HTTP method and a path relative to the target URL. GET methods send their argument as
 * query parameters through @QueryMap, so the query map encoder, not the body encoder, shapes them.
 * POST methods send their argument as the request body. Methods that return void ignore the
 * response body.
 */
package com.zallavik.floating.api;

import com.zallavik.LicenseData;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.CheckResponse;
import com.zallavik.dto.ConsumptionRequest;
import com.zallavik.dto.FeatureConsumptionRequest;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.dto.VariableRequest;
import com.zallavik.dto.api.installation_file.query.InstallationFileQuery;
import com.zallavik.dto.api.product_details.query.ProductDetailsQuery;
import com.zallavik.dto.api.versions.query.ProductVersionsQuery;
import com.zallavik.floating.dto.FloatingFeatureReq;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;
import com.zallavik.model.DeviceVariable;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.Product;
import com.zallavik.model.Version;

import feign.QueryMap;
import feign.RequestLine;

import java.util.List;

public interface FloatingLicenseApi {

    @RequestLine("POST /activate_license")
    LicenseData activateLicence(ActivationRequest licenseRequest);

    @RequestLine("POST /floating/release")
    void releaseLicense(LicenseRequest licenseRequest);

    /**
     * check_license reuses the ActivationRequest type, but sends it as query parameters rather
     * than as a body, as activate_license does.
     */
    @RequestLine("GET /check_license")
    CheckResponse checkLicense(@QueryMap ActivationRequest licenseRequest);

    @RequestLine("GET /versions")
    List<Version> getProductVersions(@QueryMap ProductVersionsQuery query);

    @RequestLine("GET /installation_file")
    InstallationFile getInstallationFile(@QueryMap InstallationFileQuery query);

    /**
     * Variables are read with a LicenseRequest as the query, while trackVariables posts a
     * VariableRequest body.
     */
    @RequestLine("GET /get_device_variables")
    List<DeviceVariable> getVariables(@QueryMap LicenseRequest licenseRequest);

    @RequestLine("POST /track_device_variables")
    void trackVariables(VariableRequest licenseRequest);

    @RequestLine("POST /add_consumption")
    void addConsumption(ConsumptionRequest licenseRequest);

    @RequestLine("POST /add_feature_consumption")
    void addFeatureConsumption(FeatureConsumptionRequest licenseRequest);

    @RequestLine("GET /product_details")
    Product getProductDetails(@QueryMap ProductDetailsQuery query);

    @RequestLine("POST /deactivate_license")
    String deactivateLicense(LicenseRequest request);

    @RequestLine("POST /floating/borrow")
    LicenseBorrowResponse borrowLicense(LicenseBorrowRequest request);

    @RequestLine("POST /floating/feature_release")
    void releaseFloatingFeature(FloatingFeatureReq request);

    /**
     * Takes the same FloatingFeatureReq as releaseFloatingFeature, but sent as query parameters
     * instead of a body.
     */
    @RequestLine("GET /check_license_feature")
    LicenseFeature checkLicenseFeature(@QueryMap FloatingFeatureReq licenseRequest);

}
