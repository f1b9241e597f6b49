/*
 * Wraps LicenseService with floating-license handling. Licenses that are activated, checked or
 * borrowed go into a shared set, so that releaseLicenses and cleanup can hand them all back.
 * Release, borrow and feature-release calls go through FloatingApi, which is either a Retrofit
 * HTTP client or OfflineFloatingApi in offline mode, and they block the caller until a reply
 * arrives. A three-thread scheduler runs repeated background checks for activated licenses and a
 * one-shot notice when a borrow ends. Both are kept per identity and cancelled on release. cleanup
 * shuts the scheduler down, so it belongs last.
 */
package com.zallavik.floating.services;

import android.content.Context;

import com.google.gson.Gson;
import com.zallavik.JsonSerialization;
import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.dto.CheckResponse;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.floating.api.FloatingApi;
import com.zallavik.floating.api.OfflineFloatingApi;
import com.zallavik.floating.config.FloatingConfiguration;
import com.zallavik.floating.dto.FloatingFeatureReq;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;
import com.zallavik.floating.subscribers.BorrowedLicenseExpirationSubscriber;
import com.zallavik.floating.subscribers.CheckLicenseSubscriber;
import com.zallavik.floating.subscribers.CleanupSubscriber;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.interceptor.AuthInterceptor;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.services.LicenseService;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@Slf4j
public class FloatingService {
  private final FloatingConfiguration configuration;
  private final FloatingApi floatingApi;
  private final CheckLicenseSubscriber checkLicenseSubscriber;
  private final BorrowedLicenseExpirationSubscriber borrowExpiredSubscriber;
  private final ScheduledExecutorService scheduler;
  private final LicenseService licenseService;
  private final Gson gson;

  /**
   * The set and both maps are touched by caller threads, scheduler threads and the cleanupAsync
   * thread, hence the synchronized wrappers; each map holds at most one future per identity.
   */
  private final Set<LicenseIdentity> trackedLicenses = Collections.synchronizedSet(new HashSet<>());
  private final Map<LicenseIdentity, ScheduledFuture<?>> periodicChecks = Collections.synchronizedMap(new HashMap<>());
  private final Map<LicenseIdentity, ScheduledFuture<?>> onBorrowExpiredHooks = Collections.synchronizedMap(new HashMap<>());

  public FloatingService(FloatingConfiguration configuration) {
    this.configuration = configuration;
    this.licenseService = LicenseService.create(configuration);
    this.gson = JsonSerialization.createGson();
    // In offline mode no HTTP client is built at all.
    this.floatingApi = configuration.isOfflineMode() ? new OfflineFloatingApi() : buildFloatingApi();
    this.checkLicenseSubscriber = configuration.getCheckLicenseSubscriber();
    this.borrowExpiredSubscriber = configuration.getBorrowedLicenseExpirationSubscriber();
    // Three threads are shared by every periodic check and borrow-expiry hook.
    this.scheduler = Executors.newScheduledThreadPool(3);
  }

  public LicenseData activateLicense(ActivationLicense identity, Context context) throws ZallaVikException {
    License license = licenseService.activateLicense(identity, context);
    // Tracking happens only after activation returns, so a failed activation leaves nothing to
    // release.
    trackLicense(identity);

    Integer floatingTimeout = license.getData().getFloatingTimeout();
    // Periodic checks need both the configuration switch and a floating timeout in the license
    // data; a null timeout means no checks.
    if (configuration.isEnablePeriodicCheck() && floatingTimeout != null) {
      startPeriodicChecks(context, identity, floatingTimeout);
    }
    return license.getData();
  }

  public void releaseLicense(LicenseIdentity identity, Context context) throws ZallaVikException {
    LicenseRequest licenseRequest = sharedBuilder(LicenseRequest.builder(), identity, context).build();
    // Untracking comes before the API call, so the identity, its checks and its borrow hook are
    // dropped even if the release request fails.
    untrackLicense(identity);
    Single<ResponseBody> single = floatingApi.releaseLicense(licenseRequest);
    single.subscribeOn(Schedulers.io()).blockingGet();
  }

  public CheckResponse checkLicense(LicenseIdentity identity, Context context) throws ZallaVikException {
    CheckResponse checkResponse = licenseService.checkLicense(identity, context);
    // Periodic checks call this too, so every successful background check keeps the identity
    // tracked.
    trackLicense(identity);
    return checkResponse;
  }

  public void shutdownScheduler() {
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
  }

  public LicenseBorrowResponse borrowLicense(LicenseIdentity identity, ZonedDateTime borrowedUntil, Context context) throws ZallaVikException {
    LicenseBorrowRequest.LicenseBorrowRequestBuilder<?, ?> builder = LicenseBorrowRequest.builder();
    // The return value is typed as the base builder, so the typed local is kept; the same builder
    // object is filled, and borrowedUntil can still be set on it.
    sharedBuilder(builder, identity, context);
    LicenseBorrowRequest licenseBorrowRequest = builder
            .borrowedUntil(borrowedUntil)
            .build();
    Single<LicenseBorrowResponse> single = floatingApi.borrowLicense(licenseBorrowRequest);
    LicenseBorrowResponse response = single.subscribeOn(Schedulers.io()).blockingGet();
    // The delay uses the server's borrowedUntil, not the requested one: a reply one hour ahead
    // gives 3600 seconds. A time already past gives a negative delay, which the scheduler runs at
    // once.
    long borrowDuration = ChronoUnit.SECONDS.between(Instant.now(), response.getBorrowedUntil());
    // A borrowed license is tracked only after the server grants the borrow.
    trackLicense(identity);
    setOnBorrowExpiredHook(identity, response, borrowDuration);
    return response;
  }

  public boolean deactivateLicense(LicenseIdentity identity, Context context) {
    return licenseService.deactivateLicense(identity, context);
  }

  public void addConsumption(LicenseIdentity identity, int consumptions, Context context) {
    licenseService.addConsumption(identity, consumptions, context);
  }

  public InstallationFile installationFile(LicenseIdentity identity, Context context) {
    return licenseService.installationFile(identity, context);
  }

  public void releaseLicenses(Context context) {
    // Holding the set's own lock blocks adds and removes from other threads while releasing;
    // releaseLicense's remove on this thread still works because the lock is reentrant.
    synchronized (trackedLicenses) {
      // releaseLicense removes entries from trackedLicenses, so iterate over a snapshot
      for (Iterator<LicenseIdentity> iterator = new ArrayList<>(trackedLicenses).iterator(); iterator.hasNext(); ) {
        try {
          LicenseIdentity identity = iterator.next();
          releaseLicense(identity, context);
          // With ONCE_PER_PROCESS identity, each released license is also deactivated.
          if (HardwareIdStrategy.ONCE_PER_PROCESS.equals(configuration.getIdentityProvider())) {
            licenseService.deactivateLicense(identity, context);
          }
        } catch (Exception ex) {
          // The first failure ends the loop, so later licenses in the snapshot stay tracked.
          throw new ZallaVikException("Error releasing licenses");
        }
      }
    }
  }

  public void cleanupAsync(Context context, CleanupSubscriber subscriber) {
    new Thread(() -> {
      try {
        cleanup(context);
        // onSuccess sits inside the try, so an exception it throws is passed to onError.
        subscriber.onSuccess();
      } catch (Exception e) {
        subscriber.onError(e);
      }
    }).start();
  }

  public LicenseFeature checkLicenseFeature(LicenseIdentity identity, String featureCode, Context context) {
    return licenseService.checkLicenseFeature(identity, featureCode, context);
  }

  public void releaseFloatingFeature(LicenseIdentity identity, String featureCode, Context context) throws ZallaVikException {
    FloatingFeatureReq.FloatingFeatureReqBuilder<?, ?> builder = FloatingFeatureReq.builder();
    // As in borrowLicense, the typed builder is kept so feature can be set after the shared
    // fields.
    sharedBuilder(builder, identity, context);
    FloatingFeatureReq request = builder
            .feature(featureCode)
            .build();

    // The feature release leaves tracking, periodic checks and borrow hooks unchanged.
    Single<ResponseBody> single = floatingApi.releaseFloatingFeature(request);
    single.subscribeOn(Schedulers.io()).blockingGet();
  }

  public void cleanup(Context context) {
    releaseLicenses(context);
    if (scheduler != null) {
      // After shutdown the scheduler rejects new tasks, so later activations with periodic checks
      // or borrows on this service fail when scheduling.
      scheduler.shutdownNow();
    }
  }

  public int getTrackedLicenseCount() {
    return trackedLicenses.size();
  }

  public int getPeriodicallyCheckedLicenseCount() {
    return periodicChecks.size();
  }

  public int getBorrowedLicenseCount() {
    return onBorrowExpiredHooks.size();
  }

  /**
   * Fills the fields every floating request shares: product code from configuration, device id
   * from the identity provider, and the identity's key and username.
   */
  private LicenseRequest.LicenseRequestBuilder<?, ?> sharedBuilder(LicenseRequest.LicenseRequestBuilder<?, ?> builder, LicenseIdentity identity, Context context) {
    return builder.product(configuration.getProductCode())
            .hardwareId(licenseService.getIdentityProvider().getDeviceId(context))
            .licenseKey(identity.getLicenseKey())
            .username(identity.getUsername());
  }

  /**
   * Subscriber exceptions are caught here so they don't end the fixed-delay task. Only
   * ZallaVikException from the check itself is handled.
   */
  private void checkInBackground(LicenseIdentity identity, Context context) {
    // Any other exception from checkLicense leaves the task, and a fixed-delay task that throws is
    // not run again.
    try {
      CheckResponse checkResponse = checkLicense(identity, context);
      try {
        checkLicenseSubscriber.onSuccess(checkResponse);
      } catch (Exception ex) {
        log.error("Exception in CheckSubscriber: ", ex);
      }
    } catch (ZallaVikException ex) {
      log.error("Exception on license check:", ex);
      try {
        checkLicenseSubscriber.onError(identity, ex);
      } catch (Exception e) {
        log.error("Exception in CheckSubscriber: ", e);
      }
    }
  }

  private FloatingApi buildFloatingApi() {
    HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
    loggingInterceptor.setLevel(configuration.getRequestLogging());

    OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(new AuthInterceptor(configuration))
            .addInterceptor(loggingInterceptor)
            .build();

    return new Retrofit.Builder()
            .baseUrl(configuration.getApiUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(FloatingApi.class);
  }

  private void trackLicense(LicenseIdentity identity) {
    trackedLicenses.add(identity);
  }

  private void untrackLicense(LicenseIdentity identity) {
    trackedLicenses.remove(identity);
    // Interrupting lets release cancel a check or expiry callback that is already running.
    stopPeriodicChecks(identity, true);
    removeOnBorrowExpiredHook(identity, true);
  }

  private void startPeriodicChecks(Context context, LicenseIdentity identity, int floatingTimeout) {
    // Any earlier task for the same identity is cancelled first, so reactivation never leaves two
    // checks running; a check in progress may finish.
    stopPeriodicChecks(identity, false);
    ScheduledFuture<?> scheduledFuture = scheduler.scheduleWithFixedDelay(
            () -> checkInBackground(identity, context),
            floatingTimeout * 30L, floatingTimeout * 30L, TimeUnit.SECONDS);
    periodicChecks.put(identity, scheduledFuture);
  }

  private void stopPeriodicChecks(LicenseIdentity identity, boolean mayInterruptIfRunning) {
    ScheduledFuture<?> periodicCheck = periodicChecks.remove(identity);
    if (periodicCheck != null) {
      periodicCheck.cancel(mayInterruptIfRunning);
    }
  }

  private void setOnBorrowExpiredHook(LicenseIdentity identity, LicenseBorrowResponse response, long borrowDuration) {
    ScheduledFuture<?> future = scheduler.schedule(
            () -> {
              // The hook removes its own entry before notifying, so getBorrowedLicenseCount
              // already excludes it inside the subscriber.
              onBorrowExpiredHooks.remove(identity);
              borrowExpiredSubscriber.onBorrowedLicenseExpiration(response);
            },
            borrowDuration, TimeUnit.SECONDS);
    // A second borrow for the same identity replaces the map entry, and only the newest future is
    // cancelled on release.
    onBorrowExpiredHooks.put(identity, future);
  }

  private void removeOnBorrowExpiredHook(LicenseIdentity identity, boolean mayInterruptIfRunning) {
    ScheduledFuture<?> onBorrowExpiredHook = onBorrowExpiredHooks.remove(identity);
    if (onBorrowExpiredHook != null) {
      onBorrowExpiredHook.cancel(mayInterruptIfRunning);
    }
  }
}
