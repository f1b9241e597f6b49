/*
 * Runs FloatingService against the refusing mock server, with a fresh server and service made for
 * each test and both shut down after it. One test walks every endpoint and checks its method,
 * path, signature and call-specific fields; another checks that refused calls leave nothing
 * tracked, so release and cleanup send no requests; the last checks that offline mode fails
 * floating calls before anything is sent.
 */
package com.zallavik.floating.services;

import static com.zallavik.RefusingServer.assertRefused;
import static org.junit.Assert.*;

import com.zallavik.RefusingServer;
import com.zallavik.floating.subscribers.CleanupSubscriber;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The default floating identity (ONCE_PER_PROCESS, cached) needs no Context, so these calls pass
 * null; only HardwareKeyProvider reads one (see RepositoryAndIdentityTest).
 */
public class FloatingServiceTest {
    /**
     * The key "KEY" is the license_key value assertRefused expects in every request.
     */
    private final LicenseIdentity id = ActivationLicense.fromKey("KEY");
    private MockWebServer server;
    private FloatingService service;

    @Before
    public void setUp() throws Exception {
        server = RefusingServer.start();
        service = new FloatingService(RefusingServer.config(server).build());
    }

    @After
    public void tearDown() throws Exception {
        // The scheduler is stopped before the server, for the service made in setUp.
        service.shutdownScheduler();
        server.shutdown();
    }

    @Test
    public void everyCallIsSignedSentAndRefused() throws Exception {
        // A fixed UTC instant, so the borrow request must carry exactly "2030-01-02T03:04:05Z".
        ZonedDateTime until = ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC);
        // Each assertRefused takes the next recorded request, so these calls must run one at a
        // time in this order.
        assertRefused(server, () -> service.activateLicense(ActivationLicense.fromKey("KEY"), null), "POST", "/api/v4/activate_license");
        assertRefused(server, () -> service.checkLicense(id, null), "GET", "/api/v4/check_license");
        assertRefused(server, () -> service.releaseLicense(id, null), "POST", "/api/v4/floating/release");
        assertEquals("2030-01-02T03:04:05Z", assertRefused(server, () -> service.borrowLicense(id, until, null),
                "POST", "/api/v4/floating/borrow").get("borrowed_until"));
        assertEquals("F", assertRefused(server, () -> service.releaseFloatingFeature(id, "F", null),
                "POST", "/api/v4/floating/feature_release").get("feature"));
        assertRefused(server, () -> service.deactivateLicense(id, null), "POST", "/api/v4/deactivate_license");
        // The count 3 is sent as a JSON number and read back by assertRefused as the string "3".
        assertEquals("3", assertRefused(server, () -> service.addConsumption(id, 3, null),
                "POST", "/api/v4/add_consumption").get("consumptions"));
        assertRefused(server, () -> service.installationFile(id, null), "GET", "/api/v4/installation_file");
        assertEquals("F", assertRefused(server, () -> service.checkLicenseFeature(id, "F", null),
                "GET", "/api/v4/check_license_feature").get("feature"));
    }

    @Test
    public void refusedCallsTrackNothingAndCleanupHasNothingToRelease() throws Exception {
        // Each of these three calls sends one request and is refused.
        assertThrows(ZallaVikException.class, () -> service.activateLicense(ActivationLicense.fromKey("KEY"), null));
        assertThrows(ZallaVikException.class, () -> service.checkLicense(id, null));
        assertThrows(ZallaVikException.class, () -> service.borrowLicense(id, ZonedDateTime.now().plusHours(2), null));
        // A refused activation, check or borrow must not add to the tracked, periodically checked
        // or borrowed counts.
        assertEquals(0, service.getTrackedLicenseCount());
        assertEquals(0, service.getPeriodicallyCheckedLicenseCount());
        assertEquals(0, service.getBorrowedLicenseCount());

        // With nothing tracked, releaseLicenses, cleanupAsync and cleanup are expected to send no
        // requests, which the request count at the end confirms.
        service.releaseLicenses(null);
        // The subscriber counts the latch down on either outcome, so the wait ends as soon as
        // cleanupAsync reports, or fails after ten seconds.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<String> outcome = new AtomicReference<>();
        service.cleanupAsync(null, new CleanupSubscriber() {
            @Override public void onSuccess() { outcome.set("success"); done.countDown(); }
            @Override public void onError(Exception e) { outcome.set("error " + e); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("success", outcome.get());
        service.cleanup(null);
        // Three requests: activate, check and borrow above; none from the release and cleanup
        // calls.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void offlineModeFailsFloatingCallsWithoutARequest() throws Exception {
        // The offline service uses the same server, so any request it sent would show in the
        // request count.
        FloatingService offline = new FloatingService(RefusingServer.config(server).offlineMode(true).build());
        try {
            for (ZallaVikException e : new ZallaVikException[] {
                    assertThrows(ZallaVikException.class, () -> offline.releaseLicense(id, null)),
                    assertThrows(ZallaVikException.class, () -> offline.borrowLicense(id, ZonedDateTime.now(), null)),
                    assertThrows(ZallaVikException.class, () -> offline.releaseFloatingFeature(id, "F", null))}) {
                // Each of the three floating calls fails with this same message.
                assertEquals("offline mode, cannot call FloatingApi", e.getMessage());
            }
            // No request reached the server, so offline mode stops these calls before sending.
            assertEquals(0, server.getRequestCount());
        } finally {
            // This service is not the one tearDown stops, so its scheduler is stopped here even if
            // an assertion fails.
            offline.shutdownScheduler();
        }
    }
}
