/*
 * Wraps a floating license server behind one facade, using two HTTP clients built from the same
 * configuration and Gson: a v1 proxy client and a v2 client with an authentication interceptor.
 * The constructor pings the v2 endpoint once and sets a flag from the answer. Each v2-only method
 * checks that flag and throws UnsupportedOperationException when it is false, while serverHealthy
 * and addLicense use it to pick a client. Device-scoped requests are built from the cached device
 * id and the configured product. Registration can repeat on a scheduler and reports each outcome
 * to a configured subscriber.
 */
package com.zallavik.floating;

import com.google.gson.Gson;
import com.zallavik.JsonSerialization;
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
import com.zallavik.dto.proxy_floating_service.AddAirgapLicenseParams;
import com.zallavik.dto.proxy_floating_service.AddConsumptionParams;
import com.zallavik.dto.proxy_floating_service.AddFeatureConsumptionParams;
import com.zallavik.dto.proxy_floating_service.AddLicenseParams;
import com.zallavik.dto.proxy_floating_service.GenerateAirgapSignatureParams;
import com.zallavik.floating.api.FloatingServerV2Api;
import com.zallavik.floating.api.FloatingServerV2ApiFactory;
import com.zallavik.floating.api.ProxyAPI;
import com.zallavik.floating.api.ProxyApiFactory;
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
import com.zallavik.floating.dto.BorrowLicenseParams;
import com.zallavik.floating.dto.BorrowLicenseRequest;
import com.zallavik.floating.dto.BorrowLicenseResponse;
import com.zallavik.floating.dto.BorrowResponse;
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
import com.zallavik.floating.dto.ProxyFeatureRequest;
import com.zallavik.floating.dto.ProxyFeatureResponse;
import com.zallavik.floating.dto.ProxyRequest;
import com.zallavik.floating.dto.ProxyResponse;
import com.zallavik.floating.dto.RegisterFeatureForUserRequest;
import com.zallavik.floating.dto.RegisterFeatureForUserResponse;
import com.zallavik.floating.dto.RegisterUserToLicenseRequest;
import com.zallavik.floating.dto.RemoveLicenseResponse;
import com.zallavik.floating.dto.RemoveUserResponse;
import com.zallavik.floating.dto.SyncResponse;
import com.zallavik.floating.dto.SyncSettingsRequest;
import com.zallavik.floating.dto.SyncSettingsResponse;
import com.zallavik.floating.dto.UnregisterFeatureForUserRequest;
import com.zallavik.floating.dto.UnregisterUserFromLicenseRequest;
import com.zallavik.floating.dto.UserResponse;
import com.zallavik.hardware.HardwareIdCache;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.internal.utils.ExecutorShutdownHook;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.validation.ClientValidationException;

import feign.Response;
import feign.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyFloatingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyFloatingService.class);

    /**
     * Supplies the product name, identity provider, subscriber and feature flags; the product is
     * read again each time a request is built, not copied at construction.
     */
    private final ProxyConfiguration proxyConfiguration;
    /**
     * Device ids for every v1 user and feature request come from this cache, which wraps the
     * configured identity provider.
     */
    private final DeviceIdentity identityProvider;
    /**
     * Created once and shared by both HTTP clients and by the decoding of registration responses.
     */
    private final Gson gson;
    /**
     * v1 client; used by every method that does not check useV2Api, and by the v1 branches of the
     * ones that do.
     */
    private final ProxyAPI api;
    /**
     * v2 client, built with an authentication interceptor; only reached when useV2Api is true.
     */
    private final FloatingServerV2Api floatingServerV2Api;
    /**
     * Written only by the constructor's ping; stays false if the ping throws or answers anything
     * other than "pong".
     */
    private boolean useV2Api = false;
    /**
     * Holds this service for shutdown handling; it is only registered with the runtime when the
     * configuration asks for it.
     */
    private final ProxyShutdownHook worker;
    /**
     * Notified after every registration attempt, whether it succeeds or fails.
     */
    private final ProxyRegisterSubscriber proxyRegisterSubscriber;
    /**
     * Created only when periodic registration is enabled and null otherwise; register and
     * shutdownScheduler rely on that pairing.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Reports the API version chosen once at construction; it never changes afterwards.
     */
    public boolean isV2Api() {
        return useV2Api;
    }

    /** Creates a proxy using an explicit configuration. */
    public ProxyFloatingService(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
        // Wrapping the identity provider means the device id is served from HardwareIdCache rather
        // than asked of the provider directly on each request.
        this.identityProvider = new HardwareIdCache(proxyConfiguration.getIdentityProvider());
        this.gson = JsonSerialization.createGson();
        this.api = ProxyApiFactory.buildFeign(proxyConfiguration, gson);
        this.floatingServerV2Api = FloatingServerV2ApiFactory.buildFeignWithAuthInterceptor(proxyConfiguration, gson);
        // The hook object is always built, but registering it with the runtime depends on the flag
        // checked next.
        this.worker = new ProxyShutdownHook(this);
        this.proxyRegisterSubscriber = proxyConfiguration.getProxyRegisterSubscriber();

        if (proxyConfiguration.isAddShutdownHook()) {
            this.worker.createShutdownHook();
        }

        // The pool only exists when periodic registration is on, so register can schedule on it
        // without a null check under the same flag.
        if (proxyConfiguration.isEnablePeriodicRegister()) {
            scheduledExecutorService = Executors.newScheduledThreadPool(3);
            // Attaching a shutdown hook to the executor lets its threads be stopped on exit even
            // if shutdownScheduler is never called.
            ExecutorShutdownHook.addShutdownHookToExecutor(scheduledExecutorService);
        }

        // Construction therefore performs a network call; any exception here, including one from a
        // null message, is swallowed and leaves the service on v1.
        try {
            PingResponse response = this.floatingServerV2Api.ping();
            // The comparison ignores case, so "PONG" or "Pong" also switches the service to v2.
            if(response.getMessage().equalsIgnoreCase("pong")) {
                this.useV2Api = true;
            }

        } catch (Exception ignored) {
            LOGGER.warn("Fallback to Floating Server v1 API, consider migrating to Floating Server v2.");
        }
    }

    /**
     * Register the user and, if enabled, start periodic renewals.
     *
     * @return Returns the licenseData of the current device
     */
    public LicenseData register() throws ZallaVikException {
        // registerUser turns a ZallaVikException into null, so a null here means the first
        // registration failed and no renewal is scheduled.
        final LicenseData licenseData = registerUser();
        if (licenseData != null && proxyConfiguration.isEnablePeriodicRegister()) {
            // Initial delay and period are both the floating timeout times 30 seconds, e.g. a
            // timeout of 10 gives a first renewal after 300 s and then every 300 s. The 30L
            // literal makes the product a long. Each call to register schedules a further task on
            // the same pool.
            scheduledExecutorService.scheduleAtFixedRate(this::registerUser, licenseData.getFloatingTimeout() * 30L, licenseData.getFloatingTimeout() * 30L, TimeUnit.SECONDS);
        }
        return licenseData;
    }

    /**
     * Unregisters the current user from the floating server
     *
     * @return Returns true or False based on if the unregistration happened
     */
    public boolean unregister() throws ZallaVikException {
        // The request names the current device and configured product.
        ProxyRequest proxyRequest = buildProxyRequest();
        final String response = api.unregister(proxyRequest);
        // Success is an exact, case-sensitive match on the reply string; any other reply,
        // including different casing, returns false.
        return "user_unregistered".equals(response);
    }

    /**
     * Returns the license of the user
     *
     * @return Returns the license of the current user
     */
    public LicenseData getLicense() throws ZallaVikException {
        // Always goes through the v1 client, even when useV2Api is true; addConsumption and
        // addFeatureConsumption depend on this call.
        return api.getLicense(proxyConfiguration.getProduct());
    }

    /**
     * V2 only: Returns all the licenses of the configured product
     *
     * @return Returns all the licenses of the configured product, empty if there are none
     */
    public List<LicenseData> getLicenses() throws ZallaVikException {
        // The product filter comes from the configuration, so only licenses of that one product
        // are listed.
        if (useV2Api) {
            GetLicensesQuery query = GetLicensesQuery.builder().product(proxyConfiguration.getProduct()).build();
            List<LicenseData> licenses = floatingServerV2Api.getLicenses(query);
            // A null body from the client is turned into an empty mutable list, so callers can
            // iterate without a null check.
            if (licenses == null) {
                return new ArrayList<>();
            }
            return licenses;
        } else {
            // V2-only methods throw the unchecked UnsupportedOperationException on v1, not
            // ZallaVikException.
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * Verifies health of the proxy server
     *
     * @return Returns true if the proxy server reports itself healthy
     */
    public boolean serverHealthy() throws ZallaVikException {
        // On v2 health means the ping answers "pong" in any case; on v1 it means an HTTP 200 with
        // reason "OK".
        if (useV2Api) {
            PingResponse response = floatingServerV2Api.ping();
            return response.getMessage().equalsIgnoreCase("pong");
        } else {
            final Response response = api.health();
            return handleEmptyResponse(response);
        }
    }

    /**
     * Lets you set a new password
     *
     * @return Has the password been changed successfully
     */
    public boolean setPassword(String oldPassword, String newPassword) throws ZallaVikException {
        // Uses the v1 client with no version check; the result is true only for a 200 response
        // with reason "OK", and the response is closed either way.
        final Response response = api.setPassword(oldPassword, newPassword);
        return handleEmptyResponse(response);
    }

    /**
     * V2 only: Change password for a user.
     */
    public ChangePasswordResponse changePassword(ChangePasswordRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Only the username and the old and new passwords are copied into a fresh request
            // before sending.
            ChangePasswordRequest req = ChangePasswordRequest.builder()
                    .username(payload.getUsername())
                    .oldPassword(payload.getOldPassword())
                    .newPassword(payload.getNewPassword())
                    .build();
            return floatingServerV2Api.changePassword(req);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * Lets you set the api and shared key
     *
     * @return Has the keys been changed successfully
     */
    public boolean setKeys(String apiKey, String sharedKey) throws ZallaVikException {
        // v1 call with no version check; true only on a 200 response with reason "OK".
        final Response response = api.setKeys(apiKey, sharedKey);
        return handleEmptyResponse(response);
    }

    /**
     * Asks the v1 server to unregister all users; returns true only on a 200 response with reason
     * "OK", closing the response in all cases.
     */
    public boolean unregisterAll() throws ZallaVikException {
        final Response response = api.unregisterAll();
        return handleEmptyResponse(response);
    }

    /**
     * Borrow the current license
     */
    public BorrowResponse borrow() throws ZallaVikException {
        // Borrows for this device and the configured product via the v1 client, whatever the
        // detected version.
        ProxyRequest proxyRequest = buildProxyRequest();
        return api.borrow(proxyRequest);
    }

    /**
     * V2 only: Borrow a specific license by id.
     */
    public BorrowLicenseResponse borrowLicenseV2(Long licenseId, BorrowLicenseParams payload) throws ZallaVikException {
        if (useV2Api) {
            // The borrow end is moved to UTC, cut to whole seconds and written with an offset,
            // e.g. 12:30:15.7 at +02:00 becomes 10:30:15Z.
            String formatted = payload.getBorrowedUntil()
                    .withZoneSameInstant(ZoneOffset.UTC)
                    .truncatedTo(ChronoUnit.SECONDS)
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

            // Only the formatted end time and the username from the params are sent; the license
            // id goes separately in the call.
            BorrowLicenseRequest req = BorrowLicenseRequest.builder()
                    .borrowedUntil(formatted)
                    .username(payload.getUsername())
                    .build();

            return floatingServerV2Api.borrowLicense(licenseId, req);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * Runs both directly and as the scheduled renewal. It catches ZallaVikException so that a
     * failed renewal returns null and the next run still happens. Any other exception escaping a
     * scheduled run stops all later runs of that task.
     */
    private LicenseData registerUser() throws ZallaVikException {
        // Built before the try so the same request can be passed to the subscriber's onError.
        final ProxyRequest proxyRequest = buildProxyRequest();
        try {
            final ProxyResponse proxyResponse = api.register(proxyRequest);
            // Decodes the server payload into LicenseData with the shared Gson instance.
            final LicenseData data = proxyResponse.getData(gson);
            proxyResponse.getIdentity(gson);

            // A subscriber failure is logged instead of propagated, so a successful registration
            // still returns its data and a scheduled run does not end with an exception.
            try {
                proxyRegisterSubscriber.onSuccess(data);
            } catch (Exception ex) {
                LOGGER.error("Exception in RegisterSubscriber: ", ex);
            }

            return data;
        } catch (ZallaVikException ex) {
            LOGGER.error("Exception on registration:", ex);

            // The same guard as on success keeps a failing onError from replacing the null result
            // with an exception.
            try {
                proxyRegisterSubscriber.onError(proxyRequest, ex);
            } catch (Exception e) {
                LOGGER.error("Exception in RegisterSubscriber: ", e);
            }

            return null;
        }
    }

    /**
     * V2 only: Register user to license.
     */
    public LicenseData registerUserToLicenseV2(Long licenseId, RegisterUserToLicenseRequest payload) throws ZallaVikException {
        // Passes the caller's request and license id through unchanged and returns the server's
        // license data.
        if (useV2Api) {
            return floatingServerV2Api.registerUserToLicense(licenseId, payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Unregister user from license.
     */
    public void unregisterUserFromLicenseV2(Long licenseId, UnregisterUserFromLicenseRequest payload) throws ZallaVikException {
        // Nothing is returned on success; the v2 client's failures propagate to the caller.
        if (useV2Api) {
            floatingServerV2Api.unregisterUserFromLicense(licenseId, payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Register feature for user.
     */
    public RegisterFeatureForUserResponse registerFeatureForUserV2(Long licenseId, RegisterFeatureForUserRequest payload) throws ZallaVikException {
        // Forwards the request as given to the v2 server for the named license.
        if (useV2Api) {
            return floatingServerV2Api.registerFeatureForUser(licenseId, payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Unregister feature for user.
     */
    public void unregisterFeatureForUserV2(Long licenseId, UnregisterFeatureForUserRequest payload) throws ZallaVikException {
        // v2 passthrough for the named license; only the v1 case is handled here.
        if (useV2Api) {
            floatingServerV2Api.unregisterFeatureForUser(licenseId, payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Add consumption to the license specified by id.
     */
    public AddConsumptionToLicenseResponse addConsumptionToLicenseV2(Long licenseId, AddConsumptionToLicenseRequest payload) throws ZallaVikException {
        // Forwards the request unchanged; unlike the v1 addConsumption path, no negative-amount
        // check is made before sending.
        if (useV2Api) {
            return floatingServerV2Api.addConsumptionToLicense(licenseId, payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Add consumption to the license feature specified by id.
     */
    public AddConsumptionToFeatureResponse addConsumptionToFeatureV2(Long licenseId, AddConsumptionToFeatureRequest payload) throws ZallaVikException {
        // Forwards the request unchanged; unlike addFeatureConsumption, the feature is not looked
        // up locally first.
        if (useV2Api) {
            return floatingServerV2Api.addConsumptionToFeature(licenseId, payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * Does nothing when periodic registration was never enabled; otherwise shutdownNow drops
     * pending renewals and interrupts a running one.
     */
    public void shutdownScheduler() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
    }

    public void generateOfflineLicense(String licenseKey) throws ZallaVikException {
        // Combines the configured product with the given key; the request goes to the v1 client
        // whatever the detected version.
        final GenerateOfflineLicenseReq req = GenerateOfflineLicenseReq.builder().product(proxyConfiguration.getProduct()).licenseKey(licenseKey).build();
        final Response response = api.generateOfflineLicense(req);
        // The boolean result is ignored; the call is kept because it closes the response.
        handleEmptyResponse(response);
    }

    public void uploadOfflineLicense() throws ZallaVikException {
        final Response response = api.uploadOfflineLicense();
        handleEmptyResponse(response);
    }

    public void addLicense(AddLicenseParams params) throws ZallaVikException {
        // On v2 only product and key are sent and the server's reply is dropped; on v1 the
        // username and password from the params travel in the query too.
        if (useV2Api) {
            AddLicenseRequest req = AddLicenseRequest.builder()
                    .product(proxyConfiguration.getProduct())
                    .licenseKey(params.getLicenseKey())
                    .build();
            floatingServerV2Api.addLicense(req);
        } else {
            final AddLicenseQuery query = AddLicenseQuery.builder()
                    .product(proxyConfiguration.getProduct())
                    .licenseKey(params.getLicenseKey())
                    .username(params.getUsername())
                    .password(params.getPassword())
                    .build();
            final Response response = api.addLicense(query);
            // A non-OK v1 status is not raised here; the response is only closed.
            handleEmptyResponse(response);
        }
    }

    /**
     * V2 only: Activate a new license.
     */
    public AddLicenseResponse addLicenseV2(AddLicenseParams params) throws ZallaVikException {
        // Builds the same request as the v2 branch of addLicense but returns the server's reply
        // instead of dropping it.
        if (useV2Api) {
            AddLicenseRequest req = AddLicenseRequest.builder()
                    .product(proxyConfiguration.getProduct())
                    .licenseKey(params.getLicenseKey())
                    .build();
            return floatingServerV2Api.addLicense(req);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Get details of a specific license.
     */
    public LicenseData getLicenseById(Long id) throws ZallaVikException {
        if (useV2Api) {
            // Fetches one license by id from the v2 server, whatever product is configured.
            return floatingServerV2Api.getLicenseById(id);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /**
     * V2 only: Remove a license.
     */
    public RemoveLicenseResponse removeLicenseById(Long id) throws ZallaVikException {
        if (useV2Api) {
            // The server replies with a plain string, which is wrapped so callers get a typed
            // result.
            String message = floatingServerV2Api.removeLicenseById(id);
            return new RemoveLicenseResponse(message);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    public void removeLicense() throws ZallaVikException {
        // Removes the configured product's license through the v1 client; the reply is not
        // inspected.
        final RemoveLicenseQuery query = RemoveLicenseQuery.builder()
                .product(proxyConfiguration.getProduct())
                .build();
        api.removeLicense(query);
    }

    public String generateAirgapSignature(GenerateAirgapSignatureParams params) throws ZallaVikException {
        // Only the license key and shared key from the params are sent.
        final GenerateAirgapSignatureReq req = GenerateAirgapSignatureReq.builder()
                .licenseKey(params.getLicenseKey())
                .sharedKey(params.getSharedKey())
                .build();
        final Response response = api.generateAirgapSignature(req);
        String responseBody = null;
        // The body is read fully as text before the response is closed; an empty body gives null
        // rather than an empty string.
        try {
            if (response.body() != null) {
                responseBody = Util.toString(response.body().asReader());
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers catching ZallaVikException will
            // not see it.
            throw new RuntimeException("Failed to read response body", e);
        } finally {
            // Closing in finally releases the connection whether or not reading the body
            // succeeded.
            if (response != null) {
                response.close();
            }
        }
        return responseBody;
    }

    public void addAirgapLicense(AddAirgapLicenseParams params) throws ZallaVikException {
        // Carries policy, key, policy id and confirmation code into the v1 request; a non-OK
        // status is not raised, only the response is closed.
        final AddAirgapLicenseReq req = AddAirgapLicenseReq.builder()
                .licensePolicy(params.getLicensePolicy())
                .licenseKey(params.getLicenseKey())
                .policyId(params.getPolicyId())
                .confirmationCode(params.getConfirmationCode())
                .build();
        final Response response = api.addAirgapLicense(req);
        handleEmptyResponse(response);
    }

    public AddConsumptionResp addConsumption(AddConsumptionParams params) throws ZallaVikException {
        // Costs an extra round trip: the current license is fetched first so its
        // negative-consumption setting can be checked locally.
        final LicenseData data = getLicense();

        // Zero and positive amounts always pass; a negative amount, e.g. -5, is rejected unless
        // the license allows negatives, and then nothing is sent.
        if (params.getConsumptions() < 0 && !data.allowsNegativeConsumptions()) {
            throw new ClientValidationException("Negative consumptions are not allowed");
        }

        // Overage settings come straight from the params; this check covers only the sign of the
        // amount.
        final AddConsumptionReq req = AddConsumptionReq.builder()
                .product(proxyConfiguration.getProduct())
                .consumptions(params.getConsumptions())
                .maxOverages(params.getMaxOverages())
                .allowOverages(params.getAllowOverages())
                .build();
        return api.addConsumption(req);
    }

    public AddFeatureConsumptionResp addFeatureConsumption(AddFeatureConsumptionParams params) throws ZallaVikException {
        // The license is fetched so the feature can be found and its own negative-consumption
        // setting checked before sending.
        final LicenseData data = getLicense();

        // Matches feature code by exact, case-sensitive equality; if several features share a
        // code, any one of them may be picked.
        Optional<LicenseFeature> optionalFeature = data.getProductFeatures().stream().filter(f -> f.getCode().equals(params.getFeature()))
                .findAny();

        // An unknown feature raises a plain ZallaVikException rather than
        // ClientValidationException, so it is reported before the negative-amount check runs.
        if(!optionalFeature.isPresent()){
            throw new ZallaVikException(String.format("feature %s does not exist on license", params.getFeature()));
        }

        // The negative check below uses this feature's own setting, not the license-level one used
        // by addConsumption.
        LicenseFeature feature = optionalFeature.get();

        // A negative amount passes only if this feature allows it; zero and positive amounts
        // always pass.
        if (params.getConsumptions() < 0 && !feature.allowsNegativeConsumptions()) {
            throw new ClientValidationException("Negative consumptions are not allowed");
        }

        // Only product, feature code and amount are sent; no overage settings apply to features.
        final AddFeatureConsumptionReq req = AddFeatureConsumptionReq.builder()
                .product(proxyConfiguration.getProduct())
                .feature(params.getFeature())
                .consumptions(params.getConsumptions())
                .build();
        return api.addFeatureConsumption(req);
    }

    public ProxyFeatureResponse checkLicenseFeature(String feature) throws ZallaVikException {
        // The request names this device, the configured product and the given feature; the v1
        // reply is returned as is.
        final ProxyFeatureRequest featureRequest = buildFeatureProxyRequest(feature);
        return this.api.checkLicenseFeature(featureRequest);
    }

    public boolean releaseFeature(String feature) throws ZallaVikException {
        final ProxyFeatureRequest featureRequest = buildFeatureProxyRequest(feature);
        // The reply is matched against "feature_released" ignoring case, unlike unregister's exact
        // match.
        final String response = api.featureRelease(featureRequest);
        return "feature_released".equalsIgnoreCase(response);
    }

    public boolean releaseAllFeatures(String feature) throws ZallaVikException {
        // Uses the same request shape as releaseFeature and the same success string, compared
        // ignoring case.
        final ProxyFeatureRequest proxyRequest = buildFeatureProxyRequest(feature);
        final String response = api.featureReleaseAll(proxyRequest);
        return "feature_released".equalsIgnoreCase(response);
    }

    /** V2 only: Add user. */
    public AddUserResponse addUser(AddUserRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Forwards the request unchanged to the v2 server.
            return floatingServerV2Api.addUser(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: List users. */
    public List<UserResponse> getUsers() throws ZallaVikException {
        if (useV2Api) {
            // Returns the v2 user list as received; unlike getLicenses, a null result is not
            // turned into an empty list.
            return floatingServerV2Api.getUsers();
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Remove user. */
    public RemoveUserResponse removeUser(Long userId) throws ZallaVikException {
        if (useV2Api) {
            // Removes the user with this id on the v2 server.
            return floatingServerV2Api.removeUser(userId);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Login. */
    public LoginResponse login(LoginRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Forwards the credentials as given and returns the server's login reply.
            return floatingServerV2Api.login(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Current user. */
    public MeResponse getMe() throws ZallaVikException {
        if (useV2Api) {
            // Returns the v2 server's view of the current user.
            return floatingServerV2Api.getMe();
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Set initial password. */
    public InitialPasswordResponse setInitialPassword(InitialPasswordRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Forwards the request unchanged to the v2 server.
            return floatingServerV2Api.setInitialPassword(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Get cloud config. */
    public CloudConfigResponse getConfig() throws ZallaVikException {
        if (useV2Api) {
            // Reads the v2 server's cloud configuration.
            return floatingServerV2Api.getConfig();
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Update cloud config. */
    public CloudConfigResponse updateConfig(CloudConfigUpdateRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Sends the update and returns the configuration as the server reports it afterwards.
            return floatingServerV2Api.updateConfig(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Get sync settings. */
    public SyncSettingsResponse getSyncSettings() throws ZallaVikException {
        if (useV2Api) {
            // Reads the v2 server's sync settings.
            return floatingServerV2Api.getSyncSettings();
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Set sync settings. */
    public SyncResponse setSyncSettings(SyncSettingsRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Sends new sync settings; the reply type is the same as triggerSync's.
            return floatingServerV2Api.setSyncSettings(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Trigger sync. */
    public SyncResponse triggerSync() throws ZallaVikException {
        if (useV2Api) {
            // Asks the v2 server to sync now.
            return floatingServerV2Api.triggerSync();
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Get license users. */
    public List<FloatingUserResponse> getLicenseUsers(Long licenseId) throws ZallaVikException {
        if (useV2Api) {
            // Lists the users registered on one license; the list is returned as received.
            return floatingServerV2Api.getLicenseUsers(licenseId);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Unregister all users from a license. */
    public MessageResponse unregisterAllUsersFromLicense(Long licenseId) throws ZallaVikException {
        if (useV2Api) {
            // Clears every user from one license in a single call.
            return floatingServerV2Api.unregisterAllUsersFromLicense(licenseId);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Get license features/users. */
    public List<FloatingFeatureUserResponse> getLicenseFeatures(Long licenseId) throws ZallaVikException {
        if (useV2Api) {
            // Lists features and users for one license as received.
            return floatingServerV2Api.getLicenseFeatures(licenseId);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Release all features from a license. */
    public MessageResponse releaseAllFeaturesFromLicense(Long licenseId) throws ZallaVikException {
        if (useV2Api) {
            // Releases every feature held on one license.
            return floatingServerV2Api.releaseAllFeaturesFromLicense(licenseId);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Offline activation (upload). */
    public OfflineActivationResponse offlineActivationUpload(OfflineActivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Upload and generate take the same request type and return the same response type;
            // only the endpoint differs.
            return floatingServerV2Api.offlineActivationUpload(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Offline activation (generate). */
    public OfflineActivationResponse offlineActivationGenerate(OfflineActivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Generate step of offline activation, sent unchanged to the v2 server.
            return floatingServerV2Api.offlineActivationGenerate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Offline deactivation (generate). */
    public OfflineDeactivationResponse offlineDeactivationGenerate(OfflineDeactivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Generate step of offline deactivation, sent unchanged to the v2 server.
            return floatingServerV2Api.offlineDeactivationGenerate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Offline update. */
    public OfflineActivationResponse offlineUpdate(OfflineActivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Reuses the offline activation request and response types for the update endpoint.
            return floatingServerV2Api.offlineUpdate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Air-gap activation (generate). */
    public AirgapActivationResponse airgapGenerate(AirgapActivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Air-gap activation generate step, sent unchanged to the v2 server.
            return floatingServerV2Api.airgapGenerate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Air-gap activation (activate). */
    public AirgapActivationResponse airgapActivate(AirgapActivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Air-gap activation step, sent with the same request type as generate.
            return floatingServerV2Api.airgapActivate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Air-gap deactivation (generate). */
    public AirgapDeactivationResponse airgapDeactivateGenerate(AirgapDeactivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Air-gap deactivation generate step, sent unchanged to the v2 server.
            return floatingServerV2Api.airgapDeactivateGenerate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    /** V2 only: Air-gap deactivation (deactivate). */
    public AirgapDeactivationResponse airgapDeactivate(AirgapDeactivationRequest payload) throws ZallaVikException {
        if (useV2Api) {
            // Air-gap deactivation step, sent with the same request type as its generate step.
            return floatingServerV2Api.airgapDeactivate(payload);
        } else {
            throw new UnsupportedOperationException("Floating Server v1 API does not support this method.");
        }
    }

    // PRIVATE SECTION

    private ProxyRequest buildProxyRequest() {
        // The device id is read through the cache on each call, so every request is tied to this
        // device and the configured product.
        return ProxyRequest.builder()
                .user(identityProvider.getDeviceId())
                .product(proxyConfiguration.getProduct())
                .build();
    }

    private ProxyFeatureRequest buildFeatureProxyRequest(String feature) {
        // Same device and product fields as buildProxyRequest, plus the feature code passed in.
        return ProxyFeatureRequest.builder()
                .user(identityProvider.getDeviceId())
                .product(proxyConfiguration.getProduct())
                .feature(feature)
                .build();
    }

    /**
     * Both the status and the exact reason phrase must match: a 200 with any reason other than
     * "OK", or a null response, yields false.
     */
    private boolean isOkResponse(Response response) {
        return response != null &&
                "OK".equals(response.reason()) &&
                HttpURLConnection.HTTP_OK == response.status();
    }

    /**
     * Turns a status-only response into a boolean and always closes it in finally, so the
     * connection is released even though the body is never read; null gives false.
     */
    private boolean handleEmptyResponse(Response response) throws ZallaVikException {
        try {
            return isOkResponse(response);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
