/*
 * Checks how ProxyFloatingService chooses between the v1 floating-server API and the v2 API, and
 * that each call reaches the expected path and surfaces TestServer's 403 refusal. The constructor
 * pings /api/v2/ping, which TestServer answers with "pong" unless a test sets srv.ping to null or
 * to another message. v2Calls maps each v2-only call to its request line. The v2 test expects each
 * such call to be sent and refused, and the v1 test expects each to throw without sending
 * anything. srv.proxy() turns off sign-in, retrying, the hook and periodic registration unless a
 * test overrides them.
 */
package com.zallavik.floating;

import static com.zallavik.floating.TestServer.assertRefused;
import static com.zallavik.floating.TestServer.body;
import static org.junit.Assert.*;

import com.zallavik.dto.proxy_floating_service.*;
import com.zallavik.floating.dto.*;
import com.zallavik.model.exceptions.*;

import java.time.ZonedDateTime;
import java.util.*;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.*;
import org.junit.function.ThrowingRunnable;

public class ProxyFloatingServiceTest {
    private TestServer srv;

    @Before
    public void setUp() throws Exception {
        srv = new TestServer(null);
    }

    @After
    public void tearDown() throws Exception {
        srv.web.shutdown();
    }

    @Test
    public void pingPicksTheApi() throws Exception {
        assertTrue(new ProxyFloatingService(srv.proxy().build()).isV2Api());
        // Only the first service's ping is taken; the later services' pings stay queued and this
        // test never reads them.
        assertEquals("GET /api/v2/ping", srv.next());
        // A null ping gets a 403, and a message other than "pong" is not accepted either; both
        // leave the service on v1.
        srv.ping = null;
        assertFalse(new ProxyFloatingService(srv.proxy().build()).isV2Api());
        srv.ping = "other";
        assertFalse(new ProxyFloatingService(srv.proxy().build()).isV2Api());
        // A signed pong cannot be trusted without the proxy certificate.
        srv.ping = "pong";
        // This value is valid Base64, but no proxyCertPath is configured, so the signed pong is
        // still rejected.
        srv.pingSignature = "c2lnbmF0dXJl";
        assertFalse(new ProxyFloatingService(srv.proxy().build()).isV2Api());
    }

    @Test
    public void v1CallsReachTheV1ApiAndComeBackRefused() throws Exception {
        srv.ping = null;
        List<Object> told = new ArrayList<>();
        // register reports its refusal to this subscriber, with the request and the error code,
        // instead of throwing.
        ProxyFloatingService s = new ProxyFloatingService(srv.proxy().proxyRegisterSubscriber(new ProxyRegisterSubscriber() {
            @Override public void onError(ProxyRequest request, ZallaVikException e) {
                told.add(request);
                told.add(((ZallaVikServerException) e).getServerError().getCode());
            }
        }).build());
        assertFalse(s.isV2Api());
        // This discards the constructor's refused ping so the next request taken is the register.
        srv.take();

        assertNull(s.register());
        RecordedRequest register = srv.take();
        assertEquals("/floating/register", register.getPath());
        String user = body(register).get("user");
        // The user field is a 64 lowercase hex value the service derives itself, so it is read
        // back before building the expected request.
        assertTrue(user.matches("[0-9a-f]{64}"));
        // The subscriber was called exactly once, with a request for that user and product P, and
        // with the refusal code.
        assertEquals(List.of(ProxyRequest.builder().user(user).product("P").build(), "license_refused"), told);

        refused(s::unregister, "POST /floating/unregister");
        refused(s::getLicense, "GET /floating/license?product=P");
        // /floating/health is the one v1 path TestServer answers with 200, so the check reports
        // healthy.
        assertTrue(s.serverHealthy());
        // Calls answered with a feign Response only look at its status: refused, they don't throw.
        assertFalse(s.setPassword("o", "n"));
        assertFalse(s.setKeys("a", "b"));
        assertFalse(s.unregisterAll());
        s.generateOfflineLicense("KEY");
        s.uploadOfflineLicense();
        s.addLicense(AddLicenseParams.builder().licenseKey("KEY").username("u").password("pw").build());
        // The refusal's body comes back as the signature.
        assertTrue(s.generateAirgapSignature(GenerateAirgapSignatureParams.builder().licenseKey("KEY").build()).contains("license_refused"));
        s.addAirgapLicense(AddAirgapLicenseParams.builder().licenseKey("KEY").build());
        // These calls are not made through refused(), so their requests are read afterwards in the
        // order the calls were made, and the list must follow that order.
        for (String line : new String[] {"GET /floating/health", "GET /floating/setPassword?passwordOld=o&passwordNew=n",
                "GET /floating/setKeys?apiKey=a&sharedKey=b", "GET /floating/unregister/all", "POST /license/generate",
                "POST /floating/license/upload", "GET /addProduct?product=P&license_key=KEY&username=u&password=pw",
                "POST /airgap/generate", "POST /airgap/license"})
            assertEquals(line, srv.next());

        refused(s::borrow, "POST /floating/borrow");
        refused(s::removeLicense, "GET /removeProduct?product=P");
        // Consumptions read the licence first, and that read is refused.
        refused(() -> s.addConsumption(AddConsumptionParams.builder().consumptions(1).build()), "GET /floating/license?product=P");
        refused(() -> s.addFeatureConsumption(AddFeatureConsumptionParams.builder().feature("F").consumptions(1).build()),
                "GET /floating/license?product=P");
        // Each feature call posts its argument as the feature field of a JSON body.
        assertEquals("F", body(refused(() -> s.checkLicenseFeature("F"), "POST /check_license_feature")).get("feature"));
        assertEquals("F", body(refused(() -> s.releaseFeature("F"), "POST /feature_release")).get("feature"));
        assertEquals("F", body(refused(() -> s.releaseAllFeatures("F"), "POST /feature_release/all")).get("feature"));
        // Twenty requests: the ping, register, unregister, and the license read, then the 9 listed
        // above, borrow, removeProduct, two license reads, and three feature posts.
        assertEquals(20, srv.web.getRequestCount());
    }

    private RecordedRequest refused(ThrowingRunnable call, String line) throws Exception {
        assertRefused(call);
        RecordedRequest r = srv.take();
        assertEquals(line, r.getMethod() + " " + r.getPath());
        return r;
    }

    /** The v2-only calls, by request line under /api/v2. */
    private static Map<String, ThrowingRunnable> v2Calls(ProxyFloatingService s) {
        // The id 1 appears as the "1" path segment in the request lines below.
        Long id = 1L;
        OfflineActivationRequest offline = OfflineActivationRequest.builder().build();
        AirgapActivationRequest airgap = AirgapActivationRequest.builder().build();
        AirgapDeactivationRequest deactivation = AirgapDeactivationRequest.builder().build();
        Map<String, ThrowingRunnable> m = new LinkedHashMap<>();
        m.put("GET /license?product=P", s::getLicenses);
        m.put("POST /auth/change-password", () -> s.changePassword(ChangePasswordRequest.builder().build()));
        // The +02:00 offset is given on purpose: the v2 test expects it sent as UTC without
        // milliseconds, 2026-12-20T08:15:30Z.
        m.put("POST /license/1/user/borrow", () -> s.borrowLicenseV2(id, BorrowLicenseParams.builder()
                .borrowedUntil(ZonedDateTime.parse("2026-12-20T10:15:30.789+02:00")).build()));
        m.put("POST /license/1/user/register", () -> s.registerUserToLicenseV2(id, RegisterUserToLicenseRequest.builder().build()));
        m.put("POST /license/1/user/unregister", () -> s.unregisterUserFromLicenseV2(id, UnregisterUserFromLicenseRequest.builder().build()));
        m.put("POST /license/1/feature/register", () -> s.registerFeatureForUserV2(id, RegisterFeatureForUserRequest.builder().build()));
        m.put("POST /license/1/feature/release", () -> s.unregisterFeatureForUserV2(id, UnregisterFeatureForUserRequest.builder().build()));
        m.put("POST /license", () -> s.addLicenseV2(AddLicenseParams.builder().licenseKey("KEY").build()));
        m.put("GET /license/1", () -> s.getLicenseById(id));
        m.put("DELETE /license/1", () -> s.removeLicenseById(id));
        m.put("POST /license/1/consumption/add", () -> s.addConsumptionToLicenseV2(id, AddConsumptionToLicenseRequest.builder().build()));
        m.put("POST /license/1/consumption/feature/add", () -> s.addConsumptionToFeatureV2(id, AddConsumptionToFeatureRequest.builder().build()));
        m.put("POST /auth/users", () -> s.addUser(AddUserRequest.builder().build()));
        m.put("GET /auth/users", s::getUsers);
        m.put("DELETE /auth/users/1", () -> s.removeUser(id));
        m.put("POST /auth/login", () -> s.login(LoginRequest.builder().build()));
        m.put("GET /auth/me", s::getMe);
        m.put("POST /auth/initial-password", () -> s.setInitialPassword(InitialPasswordRequest.builder().build()));
        m.put("GET /config", s::getConfig);
        m.put("PATCH /config", () -> s.updateConfig(CloudConfigUpdateRequest.builder().build()));
        m.put("GET /sync", s::getSyncSettings);
        m.put("POST /sync", () -> s.setSyncSettings(SyncSettingsRequest.builder().build()));
        m.put("POST /sync/trigger", s::triggerSync);
        // The trailing slash is part of the expected path, because the keys are compared as exact
        // request lines.
        m.put("GET /license/1/user/", () -> s.getLicenseUsers(id));
        m.put("POST /license/1/user/unregister_all", () -> s.unregisterAllUsersFromLicense(id));
        m.put("GET /license/1/feature/", () -> s.getLicenseFeatures(id));
        m.put("POST /license/1/feature/release_all", () -> s.releaseAllFeaturesFromLicense(id));
        m.put("POST /license/offline/activation/upload", () -> s.offlineActivationUpload(offline));
        m.put("POST /license/offline/activation/generate", () -> s.offlineActivationGenerate(offline));
        m.put("POST /license/offline/deactivation/generate", () -> s.offlineDeactivationGenerate(OfflineDeactivationRequest.builder().build()));
        m.put("POST /license/offline/update", () -> s.offlineUpdate(offline));
        m.put("POST /license/airgap/generate", () -> s.airgapGenerate(airgap));
        m.put("POST /license/airgap/activate", () -> s.airgapActivate(airgap));
        m.put("POST /license/airgap/deactivate/generate", () -> s.airgapDeactivateGenerate(deactivation));
        m.put("POST /license/airgap/deactivate", () -> s.airgapDeactivate(deactivation));
        return m;
    }

    @Test
    public void v2CallsReachTheV2ApiAndComeBackRefused() throws Exception {
        // The default ping reply picks v2, and with user auth off no login requests fall between
        // the calls.
        ProxyFloatingService s = new ProxyFloatingService(srv.proxy().build());
        assertTrue(s.isV2Api());
        srv.take();
        for (Map.Entry<String, ThrowingRunnable> call : v2Calls(s).entrySet()) {
            // Inserting /api/v2 after the method turns "GET /license?product=P" into "GET
            // /api/v2/license?product=P".
            RecordedRequest r = refused(call.getValue(), call.getKey().replaceFirst(" ", " /api/v2"));
            // 10:15:30.789 at +02:00 becomes 08:15:30 UTC, with the .789 dropped.
            if (call.getKey().endsWith("borrow")) assertEquals("2026-12-20T08:15:30Z", body(r).get("borrowed_until"));
        }
        // Calls of both APIs take the v2 way.
        refused(() -> s.addLicense(AddLicenseParams.builder().licenseKey("KEY").build()), "POST /api/v2/license");
        // On v2, the health check pings /api/v2/ping rather than /floating/health.
        assertTrue(s.serverHealthy());
        assertEquals("GET /api/v2/ping", srv.next());
    }

    @Test
    public void v2OnlyCallsAreUnsupportedOnV1() {
        srv.ping = null;
        ProxyFloatingService s = new ProxyFloatingService(srv.proxy().build());
        // Each v2-only call throws before sending, so the single recorded request is the
        // constructor's ping.
        for (ThrowingRunnable call : v2Calls(s).values()) assertThrows(UnsupportedOperationException.class, call);
        assertEquals(1, srv.web.getRequestCount());
    }

    @Test
    public void refusedRegisterSchedulesNoRenewalAndShutdownSchedulerStopsTheScheduler() throws Exception {
        ProxyFloatingService s = new ProxyFloatingService(srv.proxy().enablePeriodicRegister(true).build());
        // The field is read as ScheduledThreadPoolExecutor so that its queue of pending tasks can
        // be inspected.
        ScheduledThreadPoolExecutor scheduler = TestServer.field(s, "scheduledExecutorService");
        assertNull(s.register());
        // An empty queue shows the refused register left no renewal task behind.
        assertTrue(scheduler.getQueue().isEmpty());
        s.shutdownScheduler();
        assertTrue(scheduler.isShutdown());
    }

    @Test
    public void shutdownHookUnregistersWhenTheJvmStops() throws Exception {
        srv.ping = null;
        // The child JVM builds a service with its default shutdown hook and exits; with the ping
        // refused, that service is on v1.
        TestServer.runJava("proxy", "http://" + srv.web.url("/").host(), String.valueOf(srv.web.getPort()));
        // The ping request is recorded even though it is refused, and the hook's unregister is
        // sent when the child JVM stops.
        assertEquals("GET /api/v2/ping", srv.next());
        assertEquals("POST /floating/unregister", srv.next());
    }
}
