/*
 * Runs a mock licence server that answers every request with a 403 JSON error whose message ends
 * with the request path, and provides the checks the tests share. start() launches that server,
 * config() points a configuration builder at it with fixed API key, product code and shared key,
 * and hmac() recomputes a signature with that same shared key. assertRefused() runs one client
 * call, checks the refusal came back as a server exception, then takes the next recorded request
 * and checks its method, path, signed Authorization header and common fields. Each assertRefused
 * consumes one recorded request, so the calls and checks must stay paired in order.
 */
package com.zallavik;

import static org.junit.Assert.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zallavik.floating.config.FloatingConfiguration;
import com.zallavik.model.exceptions.ZallaVikServerException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.function.ThrowingRunnable;

/** Test stand-in for the licence API: it grants nothing and refuses every request with 403. */
public final class RefusingServer {
    private RefusingServer() {}

    public static MockWebServer start() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The message echoes the encoded path, for example "refused
                // /api/v4/check_license", which lets assertRefused tie each refusal to the
                // endpoint that was called.
                return new MockResponse().setResponseCode(403).setHeader("Content-Type", "application/json")
                        .setBody("{\"status\":403,\"code\":\"license_refused\",\"message\":\"refused " + request.getRequestUrl().encodedPath() + "\"}");
            }
        });
        server.start();
        return server;
    }

    public static FloatingConfiguration.FloatingConfigurationBuilder config(MockWebServer server) {
        // The API key "k" and shared key "s" set here are the values assertRefused and hmac()
        // expect, so changing one means changing the others.
        return FloatingConfiguration.builder().apiKey("k").productCode("P").sharedKey("s")
                .serviceURL(server.url("/").toString());
    }

    public static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Runs a call that must come back refused, checks the signed request it sent and returns its
     * body (POST) or query (GET) fields, after checking the shared ones.
     */
    public static Map<String, String> assertRefused(MockWebServer server, ThrowingRunnable call,
                                                    String method, String path) throws Exception {
        // The server's 403 body must have been parsed into the exception's server error, with the
        // status, code and path-bearing message the dispatcher wrote.
        ZallaVikServerException e = assertThrows(ZallaVikServerException.class, call);
        assertEquals(403, e.getServerError().getStatus());
        assertEquals("license_refused", e.getServerError().getCode());
        assertEquals("refused " + path, e.getServerError().getMessage());

        // takeRequest returns null after five seconds without a request, so a call that failed
        // before sending anything fails on the next line instead of matching an earlier request.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(method, request.getMethod());
        HttpUrl url = request.getRequestUrl();
        assertEquals(path, url.encodedPath());
        String date = request.getHeader("date");
        assertNotNull(date);
        String auth = request.getHeader("Authorization");
        assertTrue(auth, auth.contains("algorithm=\"hmac-sha256\""));
        assertTrue(auth, auth.contains("apikey=\"k\""));
        // The signed text is "zallaVik", a newline, then "date: " plus the Date header actually
        // sent, so the expected signature is rebuilt from that header.
        assertTrue(auth, auth.contains("signature=\"" + hmac("zallaVik\ndate: " + date) + "\""));

        Map<String, String> fields = new HashMap<>();
        // GET fields come from the query string; other methods parse the body as a JSON object and
        // read every value as a string, so a JSON number 3 becomes "3".
        if (method.equals("GET")) {
            for (String name : url.queryParameterNames()) fields.put(name, url.queryParameter(name));
        } else {
            for (Map.Entry<String, JsonElement> f : JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject().entrySet())
                fields.put(f.getKey(), f.getValue().getAsString());
        }
        assertEquals("P", fields.get("product"));
        assertEquals("KEY", fields.get("license_key"));
        // The hardware id must be exactly 64 lowercase hex digits; on failure the message prints
        // all fields.
        assertTrue(fields.toString(), fields.get("hardware_id").matches("[0-9a-f]{64}"));
        return fields;
    }
}
