/*
 * Turns the SDK's license operations into license API requests and checks the replies. Each
 * operation fills a request builder through sharedBuilder with the product code, this device's id
 * and the identity's key or username. It then sends the request through the LicenseApi built once
 * in the constructor and waits for the answer in blocking. Activation and check replies go to
 * AuthorizationService.verify with the hardware id that was sent, and activation wraps the
 * verified data in a License that points back at this service.
 */
package com.zallavik.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallavik.BaseConfiguration;
import com.zallavik.JsonSerialization;
import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.CheckResponse;
import com.zallavik.dto.ConsumptionRequest;
import com.zallavik.dto.FeatureConsumptionRequest;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.identity.DeviceCacheFactory;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.interceptor.AuthInterceptor;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The license API's calls for one configuration: requests are signed by AuthInterceptor, and a
 * refused request comes back as ZallaVikServerException. Each call blocks until the server
 * answers.
 */
public class LicenseService {

    private final BaseConfiguration configuration;
    private final DeviceIdentity identityProvider;
    private final AuthorizationService authorizationService;
    private final Gson gson;
    private final LicenseApi api;

    private LicenseService(BaseConfiguration configuration) {
        this.configuration = configuration;
        // Every request's device id comes from this provider; checkLicenseLocal uses it too.
        this.identityProvider = DeviceCacheFactory.create(configuration);
        this.authorizationService = new AuthorizationService(configuration, new NowDateProvider());
        this.gson = JsonSerialization.createGson();
        // Must come after gson is assigned: buildApi passes gson to the JSON converter, and an
        // earlier call would pass null.
        this.api = buildApi();
    }

    public static LicenseService create(BaseConfiguration configuration) {
        return new LicenseService(configuration);
    }

    public DeviceIdentity getIdentityProvider() {
        return identityProvider;
    }

    public License activateLicense(ActivationLicense identity, Context context) throws ZallaVikException {
        // sharedBuilder returns the base builder type, so the subclass builder is kept in its own
        // variable to add the password afterwards.
        ActivationRequest.ActivationRequestBuilder<?, ?> builder = ActivationRequest.builder();
        sharedBuilder(builder, identity, context);
        ActivationRequest request = builder.password(identity.getPassword()).build();

        LicenseData data = blocking(api.activateLicense(request));
        // The reply is checked against the hardware id that was actually sent, before any License
        // is built from it.
        authorizationService.verify(identity, request.getHardwareId(), data);
        // The new License keeps that hardware id, records now as its last check and gets its own
        // encrypted-file repository.
        return License.builder()
                .data(data)
                .identity(identity)
                .hardwareId(request.getHardwareId())
                .lastCheck(ZonedDateTime.now())
                .service(this)
                .repository(new EncryptedFileLicenseRepository(configuration, context))
                .build();
    }

    public CheckResponse checkLicense(LicenseIdentity identity, Context context) throws ZallaVikException {
        LicenseRequest request = sharedBuilder(LicenseRequest.builder(), identity, context).build();
        // check_license is a GET, so the request travels as query parameters.
        CheckResponse checkResponse = blocking(api.checkLicense(toQuery(request)));
        authorizationService.verify(identity, request.getHardwareId(), checkResponse.getData());
        return checkResponse;
    }

    /**
     * Verifies the stored license's signature for this device, without a server call.
     */
    public void checkLicenseLocal(License license, Context context) throws ZallaVikException {
        // Takes the device id computed now, not the hardware id stored in the License.
        authorizationService.verify(license.getIdentity(), identityProvider.getDeviceId(context), license.getData());
    }

    public boolean deactivateLicense(LicenseIdentity identity, Context context) throws ZallaVikException {
        LicenseRequest request = sharedBuilder(LicenseRequest.builder(), identity, context).build();
        // True only for the exact text license_deactivated; any other reply gives false, and
        // comparing from the literal keeps a null reply from throwing.
        return "license_deactivated".equals(blocking(api.deactivateLicense(request)));
    }

    public void addConsumption(LicenseIdentity identity, int consumptions, Context context) throws ZallaVikException {
        ConsumptionRequest.ConsumptionRequestBuilder<?, ?> builder = ConsumptionRequest.builder();
        sharedBuilder(builder, identity, context);
        // The reply is discarded: the call counts as a success unless blocking throws.
        blocking(api.addConsumption(builder.consumptions(consumptions).build()));
    }

    public void addFeatureConsumption(LicenseIdentity identity, String feature, int consumptions, Context context) throws ZallaVikException {
        FeatureConsumptionRequest.FeatureConsumptionRequestBuilder<?, ?> builder = FeatureConsumptionRequest.builder();
        sharedBuilder(builder, identity, context);
        blocking(api.addFeatureConsumption(builder.feature(feature).consumptions(consumptions).build()));
    }

    public InstallationFile installationFile(LicenseIdentity identity, Context context) throws ZallaVikException {
        LicenseRequest request = sharedBuilder(LicenseRequest.builder(), identity, context).build();
        return blocking(api.installationFile(toQuery(request)));
    }

    public LicenseFeature checkLicenseFeature(LicenseIdentity identity, String featureCode, Context context) throws ZallaVikException {
        LicenseRequest request = sharedBuilder(LicenseRequest.builder(), identity, context).build();
        Map<String, String> query = toQuery(request);
        // Added after toQuery under the key feature, replacing any entry of that name.
        query.put("feature", featureCode);
        return blocking(api.checkLicenseFeature(query));
    }

    private LicenseRequest.LicenseRequestBuilder<?, ?> sharedBuilder(LicenseRequest.LicenseRequestBuilder<?, ?> builder, LicenseIdentity identity, Context context) {
        // The password is not set here; activateLicense adds it on the same builder.
        return builder.product(configuration.getProductCode())
                .hardwareId(identityProvider.getDeviceId(context))
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername());
    }

    /**
     * The request's non-null fields under their JSON (snake_case) names.
     */
    private Map<String, String> toQuery(LicenseRequest request) {
        Map<String, String> query = new HashMap<>();
        // Field names come from gson's naming policy; getAsString turns numbers into text, so a
        // licenseId of 42 is sent as the text 42.
        JsonObject json = gson.toJsonTree(request).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            query.put(entry.getKey(), entry.getValue().getAsString());
        }
        return query;
    }

    private <T> T blocking(Single<T> single) {
        // subscribeOn runs the HTTP call on an IO thread, while blockingGet holds the calling
        // thread until the call ends and rethrows the call's error there; unchecked errors come
        // out unchanged.
        return single.subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Retrofit resolves LicenseApi's relative endpoint paths against the API URL, and Retrofit
     * requires that URL to end in a slash.
     */
    private LicenseApi buildApi() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(configuration.getRequestLogging());

        // AuthInterceptor is added before the logger, so the logged request already carries what
        // AuthInterceptor adds; both timeouts are 60 seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor(configuration))
                .addInterceptor(loggingInterceptor)
                .build();

        // Scalars come first so that a plain-text reply (deactivate_license) is read as a String.
        return new Retrofit.Builder()
                .baseUrl(configuration.getApiUrl())
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(LicenseApi.class);
    }
}
