/*
 * Exercises FloatingLicenseService against TestServer, which refuses every v4 licence API call
 * with 403. Each check in the main test goes through call. call takes the recorded request and
 * checks its method and path, the HMAC signature over its date header, and the fields gathered
 * from the query string and, for non-GET requests, the JSON body. The first licence call stores
 * the hardware id in hardwareId, and every later call in the same test must send that same value.
 */
package com.zallavik.floating;

import static com.zallavik.floating.TestServer.assertRefused;
import static org.junit.Assert.*;

import com.zallavik.DeviceVariables;
import com.zallavik.dto.service.*;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.model.*;
import com.zallavik.model.exceptions.ConfigurationException;

import java.nio.charset.StandardCharsets;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.*;
import org.junit.function.ThrowingRunnable;

public class FloatingLicenseServiceTest {
    private TestServer srv;
    private FloatingLicenseService service;
    private String hardwareId;

    private FloatingConfiguration.FloatingConfigurationBuilder config() {
        // The api key k and shared key s given here are the values that call checks the
        // Authorization header and its HMAC against.
        return FloatingConfiguration.builder().apiKey("k").productCode("P").sharedKey("s").serviceURL(srv.web.url("/").toString());
    }

    @Before
    public void setUp() throws Exception {
        srv = new TestServer(null);
        // The periodic check keeps its default of on, so the service has a live scheduler for the
        // shutdownScheduler test to stop.
        service = new FloatingLicenseService(config().enableRetrying(false).addShutdownHook(false).build());
    }

    @After
    public void tearDown() throws Exception {
        service.shutdownScheduler();
        srv.web.shutdown();
    }

    @Test
    public void builderDefaultsAndRejectedCombination() {
        FloatingConfiguration c = config().build();
        assertTrue(c.isAddShutdownHook());
        assertTrue(c.isEnablePeriodicCheck());
        assertTrue(c.isCacheHardwareID());
        assertTrue(c.isEnableRetrying());
        assertEquals(HardwareIdStrategy.ONCE_PER_PROCESS, c.getIdentityProvider());
        // Turning cacheHardwareID off with the default identity provider is rejected, while the
        // next line shows it is accepted once a custom identityProvider is set.
        assertThrows(ConfigurationException.class, () -> config().cacheHardwareID(false).build());
        assertFalse(config().cacheHardwareID(false).identityProvider(context -> "id").build().isCacheHardwareID());
    }

    @Test
    public void everyCallIsSignedSentAndRefused() throws Exception {
        LicenseIdentity id = ActivationLicense.fromKey("KEY");
        call(() -> service.activateLicense(ActivationLicense.builder().licenseKey("KEY").password("pw").build()),
                "POST activate_license", "password=pw", "sdk_version=Android SDK 1.5.0", "os_version");
        call(() -> service.checkLicense(id), "GET check_license", "os_version");
        call(() -> service.releaseLicense(id), "POST floating/release");
        // Both consumptions check the licence first, and that check is refused.
        call(() -> service.addConsumption(id, 3), "GET check_license");
        call(() -> service.addFeatureConsumption(id, "F", 3), "GET check_license");
        call(() -> service.installationFile(id), "GET installation_file");
        call(() -> service.getInstallationFile(id, InstallationFileParams.builder().version("1").env("win").channel("c").build()),
                "GET installation_file", "version=1", "env=win", "channel=c");
        call(() -> service.trackVariables(id, DeviceVariables.builder().variable("a", "1").build()),
                "POST track_device_variables", "variables={\"a\":\"1\"}");
        call(() -> service.getVariables(id), "GET get_device_variables");
        call(() -> service.versions(id), "GET versions");
        call(() -> service.getProductVersions(id, ProductVersionsParams.builder().env("win").channel("c").build()),
                "GET versions", "env=win", "channel=c");
        call(() -> service.deactivateLicense(id), "POST deactivate_license");
        call(() -> service.productDetails(), "GET product_details");
        call(() -> service.getProductDetails(ProductDetailsParams.builder().includeLatestVersion(true).env("win").build()),
                "GET product_details", "include_latest_version=true", "env=win");
        call(() -> service.borrowLicense(id, ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC)),
                "POST floating/borrow", "borrowed_until=2030-01-02T03:04:05Z");
        call(() -> service.releaseFloatingFeature(id, "F"), "POST floating/feature_release", "feature=F");
        call(() -> service.checkLicenseFeature(id, "F"), "GET check_license_feature", "feature=F");
        // The count is one request for each of the 17 calls: both consumptions stop at their
        // refused check_license and send nothing more.
        assertEquals(17, srv.web.getRequestCount());
    }

    /** Checks a refused call's one request: its line under /api/v4/, signed headers and fields ("name=value", or "name": present). */
    private void call(ThrowingRunnable call, String line, String... expected) throws Exception {
        assertRefused(call);
        RecordedRequest r = srv.take();
        HttpUrl url = r.getRequestUrl();
        // Replacing the single space turns "POST activate_license" into "POST
        // /api/v4/activate_license", which is compared with the method and encoded path.
        assertEquals(line.replace(" ", " /api/v4/"), r.getMethod() + " " + url.encodedPath());
        String date = r.getHeader("date");
        String auth = r.getHeader("Authorization");
        assertTrue(auth, auth.contains("algorithm=\"hmac-sha256\"") && auth.contains("apikey=\"k\""));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The expected signature is the Base64 HMAC-SHA256, keyed with "s", of "zallaVik\ndate: "
        // followed by the date header the request actually sent.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(("zallaVik\ndate: " + date).getBytes(StandardCharsets.UTF_8)));
        assertTrue(auth, auth.contains("signature=\"" + signature + "\""));

        // GET requests carry no body, so their fields come from the query alone; for other methods
        // the query parameters are added over the JSON body fields.
        Map<String, String> fields = r.getMethod().equals("GET") ? new HashMap<>() : TestServer.body(r);
        for (String name : url.queryParameterNames()) fields.put(name, url.queryParameter(name));
        assertEquals("P", fields.get("product"));
        // Only product_details requests are product-level, so they are not expected to carry
        // license_key or hardware_id.
        if (!line.endsWith("product_details")) {
            assertEquals(line, "KEY", fields.get("license_key"));
            // The first call stores the hardware id after checking it is 64 lowercase hex
            // characters; every later call must send the same id.
            if (hardwareId == null) assertTrue((hardwareId = fields.get("hardware_id")).matches("[0-9a-f]{64}"));
            assertEquals(hardwareId, fields.get("hardware_id"));
        }
        for (String e : expected) {
            String[] kv = e.split("=", 2);
            // A split without "=" gives one part, meaning only presence is checked, with the
            // request line and field name as the failure message.
            if (kv.length == 1) assertNotNull(line + " " + e, fields.get(e));
            else assertEquals(line + " " + kv[0], kv[1], fields.get(kv[0]));
        }
    }

    @Test
    public void shutdownSchedulerStopsThePeriodicCheckScheduler() throws Exception {
        // The scheduler is a private field, read by reflection so its shutdown state can be
        // checked directly.
        ExecutorService scheduler = TestServer.field(service, "scheduledExecutorService");
        assertFalse(scheduler.isShutdown());
        service.shutdownScheduler();
        assertTrue(scheduler.isShutdown());
    }

    @Test
    public void addShutdownHookRegistersOneHook() throws Exception {
        // In the child JVM, a service built with addShutdownHook false adds one hook and one built
        // with true adds two. The flag therefore accounts for exactly one hook.
        assertEquals("1 2", TestServer.runJava("floating", srv.web.url("/").toString()));
    }
}
