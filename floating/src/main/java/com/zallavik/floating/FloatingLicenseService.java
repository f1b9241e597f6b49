package com.zallavik.floating;

import com.zallavik.DeviceVariables;
import com.zallavik.JsonSerialization;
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
import com.zallavik.dto.service.InstallationFileParams;
import com.zallavik.dto.service.ProductDetailsParams;
import com.zallavik.dto.service.ProductVersionsParams;
import com.zallavik.floating.api.FloatingApiFactory;
import com.zallavik.floating.api.FloatingLicenseApi;
import com.zallavik.floating.dto.FloatingFeatureReq;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;
import com.zallavik.hardware.HardwareInfo;
import com.zallavik.hardware.MachineInfo;
import com.zallavik.identity.DeviceCacheFactory;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.internal.utils.ExecutorShutdownHook;
import com.zallavik.internal.utils.RequestBuildHelper;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.DeviceVariable;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.Product;
import com.zallavik.model.Version;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.validation.ClientValidationException;
import com.zallavik.services.AuthorizationService;
import com.zallavik.services.NowDateProvider;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for managing license lifecycle.
 *
 * <p>Provides high-level operations for activating, checking, and releasing licenses
 * with automatic refresh scheduling and shutdown hooks for graceful cleanup.</p>
 *
 */
public class FloatingLicenseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FloatingLicenseService.class);
    private final FloatingConfiguration configuration;
    private final AuthorizationService authorizationService;
    private final FloatingLicenseApi api;
    private final ShutdownHooks worker;
    private final DeviceIdentity identityProvider;
    private final CheckLicenseSubscriber checkLicenseSubscriber;
    private final BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Constructs a license manager with the given configuration.
     *
     * @param configuration The configuration specifying server details and authentication
     */
    public FloatingLicenseService(FloatingConfiguration configuration) {
        this.configuration = configuration;

        identityProvider = DeviceCacheFactory.create(configuration);
        authorizationService = new AuthorizationService(configuration, new NowDateProvider());
        api = FloatingApiFactory.buildFeign(configuration, JsonSerialization.createGson(), authorizationService);
        worker = new ShutdownHooks(this, configuration);
        checkLicenseSubscriber = configuration.getCheckLicenseSubscriber();
        borrowedLicenseExpirationSubscriber = configuration.getBorrowedLicenseExpirationSubscriber();


        if (configuration.isAddShutdownHook()) {
            worker.createShutdownHook();
        }
        scheduledExecutorService = Executors.newScheduledThreadPool(3);
        ExecutorShutdownHook.addShutdownHookToExecutor(scheduledExecutorService);
    }

    /**
     * Activates a license with the ZallaVik server.
     *
     * @param identity Activation identity containing authentication information
     * @return LicenseData containing details about the activated license
     * @throws ZallaVikException If activation fails or authorization is invalid
     */
    public LicenseData activateLicense(ActivationLicense identity) throws ZallaVikException {
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        MachineInfo machine = HardwareInfo.getMachineInfo();
        RequestBuildHelper.machineInfo(machine, configuration, builder);

        ActivationRequest licenseRequest = builder
                .password(identity.getPassword())
                .build();

        LicenseData licenseData = api.activateLicence(licenseRequest);

        authorizationService.verify(identity, identityProvider.getDeviceId(), licenseData);

        worker.addIdentity(identity);

        if (configuration.isEnablePeriodicCheck()) {
            worker.removeFuture(identity);
            ScheduledFuture<?> scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(() -> checkInBackground(identity),
                    licenseData.getFloatingTimeout() * 30L,
                    licenseData.getFloatingTimeout() * 30L,
                    TimeUnit.SECONDS);
            worker.addFuture(identity, scheduledFuture);
        }

        return licenseData;
    }


    /**
     * Checks a license in a background thread, invoking the configured {@link CheckLicenseSubscriber}
     * with the outcome of the licence check operation.
     * @param identity The license identity to check
     */
    private void checkInBackground(LicenseIdentity identity) {
        try {
            CheckResponse checkResponse = checkLicense(identity);
            try {
                checkLicenseSubscriber.onSuccess(checkResponse);
            } catch (Exception ex) {
                LOGGER.error("Exception in CheckSubscriber: ", ex);
            }
        } catch (ZallaVikException ex) {
            LOGGER.error("Exception on license check:", ex);
            try {
                checkLicenseSubscriber.onError(identity, ex);
            } catch (Exception e) {
                LOGGER.error("Exception in CheckSubscriber: ", e);
            }
        }
    }

    /**
     * Releases a license from the ZallaVik server.
     *
     * @param identity The license identity to release
     * @throws ZallaVikException If release fails or authorization is invalid
     */
    public void releaseLicense(LicenseIdentity identity) throws ZallaVikException {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();

        worker.removeIdentity(identity);
        api.releaseLicense(licenseRequest);
    }

    /**
     * Checks a license with the ZallaVik server.
     *
     * @param identity The license identity to check
     * @return CheckResponse containing details about the license status
     * @throws ZallaVikException If check fails or authorization is invalid
     */
    public CheckResponse checkLicense(LicenseIdentity identity) throws ZallaVikException {
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        MachineInfo machine = HardwareInfo.getMachineInfo();
        RequestBuildHelper.machineInfo(machine, configuration, builder);

        ActivationRequest licenseRequest = builder.build();

        CheckResponse checkResponse = api.checkLicense(licenseRequest);
        authorizationService.verify(identity, identityProvider.getDeviceId(), checkResponse.getData());

        worker.addIdentity(identity);
        return checkResponse;
    }

    /**
     * Adds consumption to a license.
     *
     * @param identity The license identity to consume
     * @param consumptions The number of consumptions to add
     * @throws ZallaVikException If consumption fails or authorization is invalid
     */
    public void addConsumption(LicenseIdentity identity, int consumptions) throws ZallaVikException {
        CheckResponse response = checkLicense(identity);
        LicenseData data = response.getData();

        if (consumptions < 0 && !data.allowsNegativeConsumptions()) {
            throw new ClientValidationException("License does not allow negative consumptions");
        }

        ConsumptionRequest.ConsumptionRequestBuilder<?, ?> builder = ConsumptionRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        ConsumptionRequest consumptionRequest = builder
                .consumptions(consumptions)
                .build();

        api.addConsumption(consumptionRequest);
    }

    /**
     * Adds feature-specific consumption to a license.
     *
     * @param identity The license identity to consume
     * @param feature The feature code to consume
     * @param consumptions The number of consumptions to add
     * @throws ZallaVikException If feature consumption fails or authorization is invalid
     */
    public void addFeatureConsumption(LicenseIdentity identity, String feature, Integer consumptions) throws ZallaVikException {
        CheckResponse checkResponse = checkLicense(identity);
        LicenseData data = checkResponse.getData();
        List<LicenseFeature> productFeatures = data.getProductFeatures();
        Optional<LicenseFeature> optionalFeature = productFeatures.stream().filter(f -> f.getCode().equals(feature)).findAny();

        if (!optionalFeature.isPresent()) {
            throw new ZallaVikException("License Feature does not exist");
        }
        LicenseFeature licenseFeature = optionalFeature.get();
        if (consumptions < 0 && !licenseFeature.allowsNegativeConsumptions()) {
            throw new ClientValidationException("Feature does not allow negative consumptions");
        }

        FeatureConsumptionRequest.FeatureConsumptionRequestBuilder<?, ?> builder = FeatureConsumptionRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        builder.consumptions(consumptions);
        FeatureConsumptionRequest consumptionRequest = builder.feature(feature)
                .build();
        api.addFeatureConsumption(consumptionRequest);
    }

    /**
     * Retrieves the installation file for a product and license.
     *
     * @param identity The license identity
     * @return InstallationFile containing details about the file
     * @throws ZallaVikException If download fails or file access is denied
     */
    public InstallationFile installationFile(LicenseIdentity identity) throws ZallaVikException {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();

        InstallationFileQuery req = InstallationFileQuery.builder()
                .product(licenseRequest.getProduct())
                .hardwareId(licenseRequest.getHardwareId())
                .licenseKey(licenseRequest.getLicenseKey())
                .username(licenseRequest.getUsername())
                .licenseId(licenseRequest.getLicenseId() != null ? String.valueOf(licenseRequest.getLicenseId()) : null)
                .build();
        return api.getInstallationFile(req);
    }

    /**
     * Retrieves the installation file for a product and license with filtering options.
     *
     * @param identity The license identity
     * @param params Parameters for filtering the installation file
     * @return InstallationFile containing details about the file
     * @throws ZallaVikException If download fails or file access is denied
     */
    public InstallationFile getInstallationFile(
            LicenseIdentity identity,
            InstallationFileParams params
    ) {
        InstallationFileQuery query = InstallationFileQuery.builder()
                .product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId())
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername())
                .licenseId(identity.getLicenseId() != null ? String.valueOf(identity.getLicenseId()) : null)
                .version(params.getVersion())
                .env(params.getEnv())
                .channel(params.getChannel())
                .build();

        return api.getInstallationFile(query);
    }

    /**
     * Tracks device variables with the ZallaVik server.
     *
     * @param identity The license identity to track variables for
     * @param variables The device variables to track
     * @throws ZallaVikException If tracking fails or authorization is invalid
     */
    public void trackVariables(LicenseIdentity identity, DeviceVariables variables) {
        VariableRequest.VariableRequestBuilder builder = VariableRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);

        api.trackVariables(builder.variables(variables.getVariables()).build());
    }

    /**
     * Retrieves device variables associated with a license.
     *
     * @param identity The license identity to retrieve variables for
     * @return List of device variables
     * @throws ZallaVikException If retrieval fails or authorization is invalid
     */
    public List<DeviceVariable> getVariables(LicenseIdentity identity) throws ZallaVikException {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();

        return api.getVariables(licenseRequest);
    }

    /**
     * Retrieves available product versions for a license.
     *
     * @param identity The license identity
     * @return Array of version strings
     * @throws ZallaVikException If retrieval fails or authorization is invalid
     */
    public String[] versions(LicenseIdentity identity) throws ZallaVikException {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();

        ProductVersionsQuery req = ProductVersionsQuery.builder()
                .hardwareId(licenseRequest.getHardwareId())
                .product(licenseRequest.getProduct())
                .licenseKey(licenseRequest.getLicenseKey())
                .username(licenseRequest.getUsername())
                .licenseId(licenseRequest.getLicenseId())
                .build();

        return api.getProductVersions(req).stream()
                .map(Version::getVersion)
                .toArray(String[]::new);
    }

    /**
     * Retrieves detailed information about product versions available for a license.
     *
     * @param identity The license identity
     * @param params   Parameters for filtering versions
     * @return List of Version objects containing detailed version information
     * @throws ZallaVikException If retrieval fails or authorization is invalid
     */
    public List<Version> getProductVersions(LicenseIdentity identity, ProductVersionsParams params) throws ZallaVikException {
        ProductVersionsQuery req = ProductVersionsQuery.builder()
                .hardwareId(identityProvider.getDeviceId())
                .product(configuration.getProductCode())
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername())
                .licenseId(identity.getLicenseId())
                .env(params.getEnv())
                .channel(params.getChannel())
                .build();

        return api.getProductVersions(req);
    }

    /**
     * Deactivates a license from the ZallaVik server.
     *
     * @param identity The license identity to deactivate
     * @return True if deactivation was successful
     * @throws ZallaVikException If deactivation fails or authorization is invalid
     */
    public boolean deactivateLicense(LicenseIdentity identity) throws ZallaVikException {
        LicenseRequest licenseRequest = RequestBuildHelper.prepareBuilder(configuration, identityProvider, identity).build();

        String response = api.deactivateLicense(licenseRequest);
        return "license_deactivated".equals(response);
    }

    /**
     * Retrieves detailed information about the product.
     *
     * @return Product object containing product details
     * @throws ZallaVikException If retrieval fails
     */
    public Product productDetails() throws ZallaVikException {
        ProductDetailsQuery req = ProductDetailsQuery.builder().product(configuration.getProductCode()).build();
        return api.getProductDetails(req);
    }

    /**
     * Retrieves detailed information about the product with optional filtering.
     *
     * @param params Parameters for filtering product details
     * @return Product object containing product details
     */
    public Product getProductDetails(ProductDetailsParams params) {
        ProductDetailsQuery req = ProductDetailsQuery.builder()
                .product(configuration.getProductCode())
                .includeLatestVersion(params.getIncludeLatestVersion())
                .includeCustomFields(params.getIncludeCustomFields())
                .env(params.getEnv())
                .build();

        return api.getProductDetails(req);
    }

    public void shutdownScheduler() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * Borrows a license with the specified end date and time.
     *
     * @param identity      The license identity to borrow
     * @param borrowedUntil The date and time until which the license should be borrowed
     * @return LicenseBorrowResponse containing the result of the borrowing operation
     * @throws ZallaVikException If borrowing fails or authorization is invalid
     */
    public LicenseBorrowResponse borrowLicense(LicenseIdentity identity, ZonedDateTime borrowedUntil) throws ZallaVikException {
        LicenseBorrowRequest.LicenseBorrowRequestBuilder<?, ?> builder = LicenseBorrowRequest.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);

        if (identity instanceof ActivationLicense && ((ActivationLicense) identity).getPassword() != null) {
            builder.password(((ActivationLicense) identity).getPassword());
        }

        LicenseBorrowRequest licenseBorrowRequest = builder
                .borrowedUntil(borrowedUntil)
                .build();

        LicenseBorrowResponse response = api.borrowLicense(licenseBorrowRequest);

        long secondsDiff = ChronoUnit.SECONDS.between(Instant.now(), response.getBorrowedUntil());
        ScheduledFuture<?> future = scheduledExecutorService.schedule(() -> {
            borrowedLicenseExpirationSubscriber.onBorrowedLicenseExpiration(response);
        }, secondsDiff, TimeUnit.SECONDS);

        worker.setOnBorrowExpiredHook(identity, future);
        worker.addIdentity(identity);
        return response;
    }

    /**
     * Releases a licence feature from a license.
     *
     * @param identity    The license identity
     * @param featureCode The feature code to release
     * @throws ZallaVikException If release fails or authorization is invalid
     */
    public void releaseFloatingFeature(LicenseIdentity identity, String featureCode) throws ZallaVikException {
        FloatingFeatureReq.FloatingFeatureReqBuilder<?, ?> builder = FloatingFeatureReq.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        FloatingFeatureReq request = builder
                .feature(featureCode)
                .build();
        api.releaseFloatingFeature(request);
    }

    /**
     * Checks a license feature with the ZallaVik server.
     *
     * @param identity    The license identity
     * @param featureCode The feature code to retrieve
     * @return LicenseFeature containing details about the feature
     * @throws ZallaVikException If retrieval fails or authorization is invalid
     */
    public LicenseFeature checkLicenseFeature(LicenseIdentity identity, String featureCode) throws ZallaVikException {
        FloatingFeatureReq.FloatingFeatureReqBuilder<?, ?> builder = FloatingFeatureReq.builder();
        RequestBuildHelper.sharedBuilder(configuration, identityProvider, identity, builder);
        FloatingFeatureReq params = builder
                .feature(featureCode)
                .build();

        return api.checkLicenseFeature(params);
    }
}
