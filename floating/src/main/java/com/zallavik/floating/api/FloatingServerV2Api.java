/*
 * Declares the HTTP calls a Feign client makes to the version-2 floating server: accounts and
 * login, licenses with their users and features, consumption counters, server config and sync, and
 * offline and airgap licensing. Feign appends each request line's path to the base URL passed to
 * target, which FloatingServerV2ApiFactory takes from getApiUrlV2. A @Param argument fills the
 * matching {id} path segment, the one unannotated argument becomes the JSON body, and a @QueryMap
 * object becomes query parameters. Every method sends a JSON Content-Type header, and replies are
 * decoded into the return type by the decoder the factory installed.
 */
package com.zallavik.floating.api;

import com.zallavik.LicenseData;
import com.zallavik.floating.dto.AddConsumptionToFeatureRequest;
import com.zallavik.floating.dto.AddConsumptionToFeatureResponse;
import com.zallavik.floating.dto.AddConsumptionToLicenseRequest;
import com.zallavik.floating.dto.AddConsumptionToLicenseResponse;
import com.zallavik.floating.dto.AddLicenseRequest;
import com.zallavik.floating.dto.AddLicenseResponse;
import com.zallavik.floating.dto.AddUserRequest;
import com.zallavik.floating.dto.AddUserResponse;
import com.zallavik.floating.dto.AirgapActivationRequest;
import com.zallavik.floating.dto.AirgapActivationResponse;
import com.zallavik.floating.dto.AirgapDeactivationRequest;
import com.zallavik.floating.dto.AirgapDeactivationResponse;
import com.zallavik.floating.dto.BorrowLicenseRequest;
import com.zallavik.floating.dto.BorrowLicenseResponse;
import com.zallavik.floating.dto.ChangePasswordRequest;
import com.zallavik.floating.dto.ChangePasswordResponse;
import com.zallavik.floating.dto.CloudConfigResponse;
import com.zallavik.floating.dto.CloudConfigUpdateRequest;
import com.zallavik.floating.dto.FloatingFeatureUserResponse;
import com.zallavik.floating.dto.FloatingUserResponse;
import com.zallavik.floating.dto.GetLicensesQuery;
import com.zallavik.floating.dto.InitialPasswordRequest;
import com.zallavik.floating.dto.InitialPasswordResponse;
import com.zallavik.floating.dto.LoginRequest;
import com.zallavik.floating.dto.LoginResponse;
import com.zallavik.floating.dto.MeResponse;
import com.zallavik.floating.dto.MessageResponse;
import com.zallavik.floating.dto.OfflineActivationRequest;
import com.zallavik.floating.dto.OfflineActivationResponse;
import com.zallavik.floating.dto.OfflineDeactivationRequest;
import com.zallavik.floating.dto.OfflineDeactivationResponse;
import com.zallavik.floating.dto.PingResponse;
import com.zallavik.floating.dto.RegisterFeatureForUserRequest;
import com.zallavik.floating.dto.RegisterFeatureForUserResponse;
import com.zallavik.floating.dto.RegisterUserToLicenseRequest;
import com.zallavik.floating.dto.RemoveUserResponse;
import com.zallavik.floating.dto.SyncResponse;
import com.zallavik.floating.dto.SyncSettingsRequest;
import com.zallavik.floating.dto.SyncSettingsResponse;
import com.zallavik.floating.dto.UnregisterFeatureForUserRequest;
import com.zallavik.floating.dto.UnregisterUserFromLicenseRequest;
import com.zallavik.floating.dto.UserResponse;

import feign.Headers;
import feign.Param;
import feign.QueryMap;
import feign.RequestLine;

import java.util.List;

public interface FloatingServerV2Api {

    /**
     * Account calls live under /auth: add, list and delete by numeric id, then change-password and
     * login below. Non-2xx replies go to the StashErrorDecoder set in the factory instead of
     * producing a return value.
     */
    @RequestLine("POST /auth/users")
    @Headers("Content-Type: application/json")
    AddUserResponse addUser(AddUserRequest request);

    @RequestLine("GET /auth/users")
    @Headers("Content-Type: application/json")
    List<UserResponse> getUsers();

    @RequestLine("DELETE /auth/users/{id}")
    @Headers("Content-Type: application/json")
    RemoveUserResponse removeUser(@Param("id") Long id);

    @RequestLine("POST /auth/change-password")
    @Headers("Content-Type: application/json")
    ChangePasswordResponse changePassword(ChangePasswordRequest request);

    /**
     * In the buildFeignWithAuthInterceptor variant, Feign hands this request to
     * AuthRequestInterceptor like every other call. Whether anything is added to it is decided
     * inside that interceptor.
     */
    @RequestLine("POST /auth/login")
    @Headers("Content-Type: application/json")
    LoginResponse login(LoginRequest request);

    /**
     * The fields of GetLicensesQuery become query parameters through the queryMapEncoder, which is
     * SnakeCaseEncoder in both factory variants.
     */
    @RequestLine("GET /license")
    @Headers("Content-Type: application/json")
    List<LicenseData> getLicenses(@QueryMap GetLicensesQuery query);

    @RequestLine("POST /license")
    @Headers("Content-Type: application/json")
    AddLicenseResponse addLicense(AddLicenseRequest request);

    @RequestLine("GET /license/{id}")
    @Headers("Content-Type: application/json")
    LicenseData getLicenseById(@Param("id") Long id);

    /**
     * The response body is returned as a String instead of a DTO, so the caller has to interpret
     * the text itself.
     */
    @RequestLine("DELETE /license/{id}")
    @Headers("Content-Type: application/json")
    String removeLicenseById(@Param("id") Long id);

    /**
     * Borrow, register and unregister all act on the license whose id is in the path, with the
     * body carrying the call's details. Register answers with the updated LicenseData, while
     * unregister returns nothing, so only an error status signals failure.
     */
    @RequestLine("POST /license/{id}/user/borrow")
    @Headers("Content-Type: application/json")
    BorrowLicenseResponse borrowLicense(@Param("id") Long id, BorrowLicenseRequest request);

    @RequestLine("POST /license/{id}/user/register")
    @Headers("Content-Type: application/json")
    LicenseData registerUserToLicense(@Param("id") Long id, RegisterUserToLicenseRequest request);

    @RequestLine("POST /license/{id}/user/unregister")
    @Headers("Content-Type: application/json")
    void unregisterUserFromLicense(@Param("id") Long id, UnregisterUserFromLicenseRequest request);

    /**
     * Feature register and release mirror the user calls one level down. The release path is bound
     * to the unregisterFeatureForUser name and, being void, gives the caller no body.
     */
    @RequestLine("POST /license/{id}/feature/register")
    @Headers("Content-Type: application/json")
    RegisterFeatureForUserResponse registerFeatureForUser(@Param("id") Long id, RegisterFeatureForUserRequest request);

    @RequestLine("POST /license/{id}/feature/release")
    @Headers("Content-Type: application/json")
    void unregisterFeatureForUser(@Param("id") Long id, UnregisterFeatureForUserRequest request);

    /**
     * Needs no arguments or body, so it can serve as a reachability check against the getApiUrlV2
     * base URL.
     */
    @RequestLine("GET /ping")
    @Headers("Content-Type: application/json")
    PingResponse ping();

    @RequestLine("POST /license/{id}/consumption/add")
    @Headers("Content-Type: application/json")
    AddConsumptionToLicenseResponse addConsumptionToLicense(@Param("id") Long licenseId, AddConsumptionToLicenseRequest request);

    @RequestLine("POST /license/{id}/consumption/feature/add")
    @Headers("Content-Type: application/json")
    AddConsumptionToFeatureResponse addConsumptionToFeature(@Param("id") Long licenseId, AddConsumptionToFeatureRequest request);

    @RequestLine("GET /auth/me")
    @Headers("Content-Type: application/json")
    MeResponse getMe();

    /**
     * Sets an account's first password through an endpoint separate from change-password above.
     */
    @RequestLine("POST /auth/initial-password")
    @Headers("Content-Type: application/json")
    InitialPasswordResponse setInitialPassword(InitialPasswordRequest request);

    @RequestLine("GET /config")
    @Headers("Content-Type: application/json")
    CloudConfigResponse getConfig();

    /**
     * PATCH /config returns the same CloudConfigResponse type as GET /config, so the reply can
     * stand in for a fresh read.
     */
    @RequestLine("PATCH /config")
    @Headers("Content-Type: application/json")
    CloudConfigResponse updateConfig(CloudConfigUpdateRequest request);

    // Sync Settings API
    @RequestLine("GET /sync")
    @Headers("Content-Type: application/json")
    SyncSettingsResponse getSyncSettings();

    /**
     * Saving sync settings and triggering a sync both reply with SyncResponse, while reading
     * settings returns SyncSettingsResponse.
     */
    @RequestLine("POST /sync")
    @Headers("Content-Type: application/json")
    SyncResponse setSyncSettings(SyncSettingsRequest request);

    /**
     * The trigger is a bodiless POST carrying only the JSON Content-Type header.
     */
    @RequestLine("POST /sync/trigger")
    @Headers("Content-Type: application/json")
    SyncResponse triggerSync();

    // ==================== User Management ====================
    @RequestLine("GET /license/{id}/user/")
    @Headers("Content-Type: application/json")
    List<FloatingUserResponse> getLicenseUsers(@Param("id") Long id);

    /**
     * Bulk counterpart of unregisterUserFromLicense; unlike the single call, it decodes a
     * MessageResponse. The listing call above keeps the trailing slash in its path exactly as
     * written.
     */
    @RequestLine("POST /license/{id}/user/unregister_all")
    @Headers("Content-Type: application/json")
    MessageResponse unregisterAllUsersFromLicense(@Param("id") Long id);

    // ==================== Feature Management ====================
    @RequestLine("GET /license/{id}/feature/")
    @Headers("Content-Type: application/json")
    List<FloatingFeatureUserResponse> getLicenseFeatures(@Param("id") Long id);

    /**
     * Bulk counterpart of unregisterFeatureForUser, also returning a MessageResponse. The feature
     * listing above likewise ends its path with a slash.
     */
    @RequestLine("POST /license/{id}/feature/release_all")
    @Headers("Content-Type: application/json")
    MessageResponse releaseAllFeaturesFromLicense(@Param("id") Long id);


    // ==================== Offline Licensing ====================
    @RequestLine("POST /license/offline/activation/upload")
    @Headers("Content-Type: application/json")
    OfflineActivationResponse offlineActivationUpload(OfflineActivationRequest request);

    /**
     * Upload, generate and update all share the offline activation request and response types, so
     * one DTO must satisfy three endpoints. Only deactivation has its own pair.
     */
    @RequestLine("POST /license/offline/activation/generate")
    @Headers("Content-Type: application/json")
    OfflineActivationResponse offlineActivationGenerate(OfflineActivationRequest request);

    @RequestLine("POST /license/offline/deactivation/generate")
    @Headers("Content-Type: application/json")
    OfflineDeactivationResponse offlineDeactivationGenerate(OfflineDeactivationRequest request);

    @RequestLine("POST /license/offline/update")
    @Headers("Content-Type: application/json")
    OfflineActivationResponse offlineUpdate(OfflineActivationRequest request);

    // Airgap Licensing
    @RequestLine("POST /license/airgap/generate")
    @Headers("Content-Type: application/json")
    AirgapActivationResponse airgapGenerate(AirgapActivationRequest request);

    /**
     * Airgap generate and activate share one request/response pair, as do the two deactivation
     * calls below, and they differ only by path.
     */
    @RequestLine("POST /license/airgap/activate")
    @Headers("Content-Type: application/json")
    AirgapActivationResponse airgapActivate(AirgapActivationRequest request);

    @RequestLine("POST /license/airgap/deactivate/generate")
    @Headers("Content-Type: application/json")
    AirgapDeactivationResponse airgapDeactivateGenerate(AirgapDeactivationRequest request);

    @RequestLine("POST /license/airgap/deactivate")
    @Headers("Content-Type: application/json")
    AirgapDeactivationResponse airgapDeactivate(AirgapDeactivationRequest request);
}
