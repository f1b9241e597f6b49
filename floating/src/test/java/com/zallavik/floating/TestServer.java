package com.zallavik.floating;

import static org.junit.Assert.*;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zallavik.model.exceptions.ZallaVikServerException;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;

import org.junit.function.ThrowingRunnable;

/** The tests' licence API and floating server: it answers liveness and sign-in, refuses all else with 403, grants nothing. */
final class TestServer extends Dispatcher {
    final MockWebServer web = new MockWebServer();
    volatile String ping = "pong"; // message of ping replies; null refuses the ping
    volatile String pingSignature; // LicenseSignature header of pong replies
    volatile Duration tokenLife; // of the JWTs of POST /api/v2/auth/login; null refuses the sign-in
    final List<String> tokens = new CopyOnWriteArrayList<>();

    TestServer(SSLSocketFactory tls) throws Exception {
        if (tls != null) web.useHttps(tls, false);
        web.setDispatcher(this);
        web.start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest r) {
        String line = r.getMethod() + " " + r.getRequestUrl().encodedPath();
        if (line.equals("GET /api/v2/ping") && ping != null) {
            MockResponse m = json(200, "{\"message\":\"" + ping + "\"}");
            return pingSignature == null ? m : m.setHeader("LicenseSignature", pingSignature);
        }
        if (line.equals("GET /floating/health")) return new MockResponse().setBody("OK");
        if (line.equals("POST /api/v2/auth/login") && tokenLife != null) {
            String token = JWT.create().withJWTId("t" + tokens.size())
                    .withExpiresAt(new Date(System.currentTimeMillis() + tokenLife.toMillis())).sign(Algorithm.HMAC256("test"));
            tokens.add(token);
            return json(200, "{\"token\":\"" + token + "\"}");
        }
        return json(403, "{\"status\":403,\"code\":\"license_refused\",\"message\":\"refused " + line + "\"}");
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** A floating-server configuration: no v2 sign-in, hook, retrying or renewals. */
    ProxyConfiguration.ProxyConfigurationBuilder proxy() {
        HttpUrl url = web.url("/");
        return ProxyConfiguration.builder().product("P").proxyHost(url.scheme() + "://" + url.host()).proxyPort(url.port())
                .enableRetrying(false).addShutdownHook(false).enablePeriodicRegister(false).disableUserAuth(true);
    }

    RecordedRequest take() throws InterruptedException {
        RecordedRequest r = web.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request", r);
        return r;
    }

    /** Method and path with query of the next request. */
    String next() throws InterruptedException {
        RecordedRequest r = take();
        return r.getMethod() + " " + r.getPath();
    }

    static void assertRefused(ThrowingRunnable call) {
        ZallaVikServerException e = assertThrows(ZallaVikServerException.class, call);
        assertEquals(403, e.getServerError().getStatus());
        assertEquals("license_refused", e.getServerError().getCode());
    }

    /** The fields of a JSON body (nested values as JSON text). */
    static Map<String, String> body(RecordedRequest r) {
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, JsonElement> f : JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject().entrySet())
            fields.put(f.getKey(), f.getValue().isJsonPrimitive() ? f.getValue().getAsString() : f.getValue().toString());
        return fields;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Runs main(args) in a new JVM and returns what it printed. */
    static String runJava(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "--add-opens=java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), TestServer.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return out.trim();
    }

    /**
     * In a new JVM: "proxy HOST PORT" builds a ProxyFloatingService with its hook and exits;
     * "floating URL" prints how many hooks FloatingLicenseServices add with addShutdownHook false, true.
     */
    public static void main(String[] a) throws Exception {
        if (a[0].equals("proxy")) {
            new ProxyFloatingService(ProxyConfiguration.builder().product("P").proxyHost(a[1]).proxyPort(Integer.parseInt(a[2]))
                    .enableRetrying(false).enablePeriodicRegister(false).build());
            return;
        }
        java.lang.reflect.Field f = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        f.setAccessible(true);
        Map<?, ?> hooks = (Map<?, ?>) f.get(null);
        // The first service loads classes that add hooks of their own (java.util.logging's): not counted.
        int[] added = new int[3];
        for (int i = 0; i < 3; i++) {
            int before = hooks.size();
            new FloatingLicenseService(FloatingConfiguration.builder().apiKey("k").productCode("P").sharedKey("s").serviceURL(a[1])
                    .enablePeriodicCheck(false).addShutdownHook(i == 2).build());
            added[i] = hooks.size() - before;
        }
        System.out.print(added[1] + " " + added[2]);
    }
}
