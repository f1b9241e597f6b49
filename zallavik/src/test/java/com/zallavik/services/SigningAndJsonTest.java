/*
 * Checks request signing, error handling and JSON mapping apart from the floating service.
 * LicenseService calls are checked against the refusing server; AuthorizationService runs with a
 * fixed date supplier so its headers and signatures are exact; AuthInterceptor wraps a stub
 * interceptor that answers 503, to see how server errors become exceptions; and the Gson from
 * JsonSerialization is checked on a check reply and on feature dates.
 */
package com.zallavik.services;

import static com.zallavik.RefusingServer.assertRefused;
import static com.zallavik.RefusingServer.hmac;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.zallavik.JsonSerialization;
import com.zallavik.RefusingServer;
import com.zallavik.dto.CheckResponse;
import com.zallavik.floating.config.FloatingConfiguration;
import com.zallavik.interceptor.AuthInterceptor;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseType;
import com.zallavik.model.exceptions.ZallaVikServerException;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class SigningAndJsonTest {
    /**
     * Has no service URL; where it is used, either nothing is sent or a stub interceptor answers
     * before any network call.
     */
    private static final FloatingConfiguration CONFIG =
            FloatingConfiguration.builder().apiKey("k").productCode("P").sharedKey("s").build();

    @Test
    public void licenseServiceCallsAreSignedAndRefused() throws Exception {
        MockWebServer server = RefusingServer.start();
        try {
            LicenseService service = LicenseService.create(RefusingServer.config(server).build());
            ActivationLicense id = ActivationLicense.fromKey("KEY");
            // The hardware id from the check is compared with the one the deactivation sends, so
            // both calls on one service must use the same id.
            String hardwareId = assertRefused(server, () -> service.checkLicense(id, null),
                    "GET", "/api/v4/check_license").get("hardware_id");
            assertEquals(hardwareId, assertRefused(server, () -> service.deactivateLicense(id, null),
                    "POST", "/api/v4/deactivate_license").get("hardware_id"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void headersAndOfflineSignature() throws Exception {
        String date = "Tue, 01 Jan 2030 00:00:00 GMT";
        // The supplier fixes the Date value, so both the header and the signature can be compared
        // exactly.
        AuthorizationService auth = new AuthorizationService(CONFIG, () -> date);
        Map<String, String> headers = auth.generateHeaders();
        assertEquals(date, headers.get("date"));
        // The Authorization value lists algorithm, headers, signature and apikey in this order,
        // with the signature taken over the date line.
        assertEquals("algorithm=\"hmac-sha256\",headers=\"date\",signature=\"" + hmac("zallaVik\ndate: " + date)
                + "\",apikey=\"k\"", headers.get("Authorization"));

        // The offline signature text is the prefix and date line, then the licence key, hardware
        // id and API key, each on its own line; createSignature returns the HMAC of that text.
        assertEquals("zallaVik\ndate: D\nKEY\nHW\nk", auth.createOfflineSignature("D", "KEY", "HW", "k"));
        assertEquals(hmac("zallaVik\ndate: D\nKEY\nHW\nk"), auth.createSignature("D", "KEY", "HW", "k"));
    }

    @Test
    public void serverErrorBecomesAnExceptionWithItsMessage() {
        // Held in an array so the interceptor lambda can read a body that changes between the two
        // calls.
        String[] body = {"{\"status\":503,\"code\":\"down\",\"message\":\"later\"}"};
        // AuthInterceptor is added first, so it wraps the stub, which answers 503 without calling
        // the network.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(CONFIG))
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(503).message("Unavailable")
                        .body(ResponseBody.create(body[0], MediaType.get("application/json"))).build())
                .build();
        ZallaVikServerException e = assertThrows(ZallaVikServerException.class,
                () -> client.newCall(new Request.Builder().url("http://localhost/api/v4/ping").build()).execute());
        // No server error object is set here; the message carries the HTTP code 503 after "code:"
        // and the body's code after "status:".
        assertNull(e.getServerError());
        assertTrue(e.getMessage(), e.getMessage().contains("code:503") && e.getMessage().contains("status:down")
                && e.getMessage().contains("later"));

        // an empty 5xx body, as gateways send, still gives the server exception, and it prints
        body[0] = "";
        e = assertThrows(ZallaVikServerException.class,
                () -> client.newCall(new Request.Builder().url("http://localhost/api/v4/ping").build()).execute());
        // With no body text the message is "Error:", two spaces, then "code:503", and toString
        // puts the class name before it.
        assertEquals(ZallaVikServerException.class.getName() + ": Error:  code:503", e.toString());
    }

    @Test
    public void checkReplyAndDatesFromJson() {
        Gson gson = JsonSerialization.createGson();
        // Snake-case JSON names map onto the reply's fields, "time-limited" maps to TIME_LIMITED,
        // and the validity text is read as a UTC ZonedDateTime.
        CheckResponse check = gson.fromJson("{\"license_type\":\"time-limited\",\"validity_period\":\"2030-01-02T03:04:05Z\","
                + "\"max_activations\":3,\"license_active\":true,\"license_enabled\":false,\"is_expired\":true}", CheckResponse.class);
        assertEquals(LicenseType.TIME_LIMITED, check.getData().getLicenseType());
        assertEquals(ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC), check.getData().getValidityPeriod());
        assertEquals(3, check.getData().getMaxActivations());
        assertTrue(check.isLicenseActive());
        assertFalse(check.isLicenseEnabled());
        assertTrue(check.isExpired());

        LicenseFeature feature = LicenseFeature.builder().code("F")
                .expiryDate(ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 6_000_000, ZoneOffset.ofHours(-5))).build();
        String json = gson.toJson(feature);
        assertTrue(json, json.contains("\"expiry_date\":\"2030-01-02T03:04:05.006-05:00\""));
        assertEquals(feature, gson.fromJson(json, LicenseFeature.class));
    }
}
