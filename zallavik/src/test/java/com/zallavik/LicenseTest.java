/*
 * Tests License's expiry rules, its day counts, local consumption counting, the requests its
 * consumption calls send, the offline signature check and createFromCheck. Every test gets its own
 * RefusingServer and a LicenseService pointed at it, so network calls reach that local server and
 * are checked through assertRefused. Licences are put together with License.builder, using only
 * the parts each case needs.
 */
package com.zallavik;

import static com.zallavik.RefusingServer.assertRefused;
import static org.junit.Assert.*;

import com.zallavik.dto.CheckResponse;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.LicenseType;
import com.zallavik.model.Product;
import com.zallavik.model.exceptions.ConsumptionException;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.services.LicenseRepository;
import com.zallavik.services.LicenseService;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** License's own rules; calls that go through its LicenseService pass a null Context (ONCE_PER_PROCESS). */
public class LicenseTest {
    private static final ZonedDateTime PAST = ZonedDateTime.now().minusDays(1);
    /**
     * Ten days and an hour ahead, so daysRemaining is asserted as 10 without sitting on a
     * whole-day boundary.
     */
    private static final ZonedDateTime FUTURE = ZonedDateTime.now().plusDays(10).plusHours(1);
    private final LicenseIdentity id = ActivationLicense.fromKey("KEY");
    /**
     * The local consumption count of each licence passed to the repository's save, in call order.
     */
    private final List<Integer> saved = new ArrayList<>();
    /** Records the consumption count of every licence it is asked to save. */
    private final LicenseRepository repository = new LicenseRepository() {
        @Override public void save(License l) { saved.add(l.getLocalConsumptions()); }
        @Override public void delete() {}
        @Override public License load() { return null; }
    };
    private MockWebServer server;
    private LicenseService service;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so getRequestCount starts at zero every time.
        server = RefusingServer.start();
        service = LicenseService.create(RefusingServer.config(server).build());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * maxConsumptions 5 and totalConsumptions 1 are the limits the consumption tests work against.
     */
    private static LicenseData data(LicenseType type, boolean trial, ZonedDateTime validity) {
        return LicenseData.builder().licenseType(type).trial(trial).validityPeriod(validity)
                .maxConsumptions(5).totalConsumptions(1).licenseSignature("AAAA").build();
    }

    /**
     * The remote flags are Booleans, so each may be null as well as true or false.
     */
    private License license(LicenseData data, Boolean remoteExpired, Boolean active, Boolean enabled) {
        return License.builder().data(data).identity(id).service(service)
                .remoteExpired(remoteExpired).active(active).enabled(enabled).build();
    }

    @Test
    public void isExpiredFollowsTypeTrialDateAndRemoteStatus() {
        // A non-trial perpetual licence is not expired here, even with a past date and every
        // remote flag against it.
        assertFalse(license(data(LicenseType.PERPETUAL, false, PAST), true, false, false).isExpired());
        // A trial is expired when the server reports it expired, or, as in the next case, when it
        // is not active.
        assertTrue(license(data(LicenseType.PERPETUAL, true, FUTURE), true, true, true).isExpired());
        assertTrue(license(data(LicenseType.PERPETUAL, true, FUTURE), false, false, true).isExpired());
        // With no remote status at all, the same trial is not expired.
        assertFalse(license(data(LicenseType.PERPETUAL, true, FUTURE), null, null, null).isExpired());
        // A time-limited licence with a past date is expired from the date alone.
        assertTrue(license(data(LicenseType.TIME_LIMITED, false, PAST), null, null, null).isExpired());
        assertFalse(license(data(LicenseType.TIME_LIMITED, false, FUTURE), false, true, true).isExpired());
        // Once the server disables it, a time-limited licence is expired even with a future date.
        assertTrue(license(data(LicenseType.TIME_LIMITED, false, FUTURE), false, true, false).isExpired());
        // A past date does not expire a consumption licence, but the server reporting it expired
        // does.
        assertFalse(license(data(LicenseType.CONSUMPTION, false, PAST), null, null, null).isExpired());
        assertTrue(license(data(LicenseType.CONSUMPTION, false, FUTURE), true, true, true).isExpired());
    }

    @Test
    public void daysAndProductFallback() {
        // No validity date gives Integer.MAX_VALUE days.
        assertEquals(Integer.MAX_VALUE, license(data(LicenseType.PERPETUAL, false, null), null, null, null).daysRemaining());
        assertEquals(10, license(data(LicenseType.TIME_LIMITED, false, FUTURE), null, null, null).daysRemaining());
        License checked = License.builder().data(data(LicenseType.PERPETUAL, false, null))
                .lastCheck(ZonedDateTime.now().minusDays(3).minusHours(1)).build();
        // Three days and an hour ago counts as 3 whole days.
        assertEquals(3, checked.daysPassedSinceLastCheck());

        Product product = Product.builder().shortCode("P").build();
        LicenseData withProduct = data(LicenseType.PERPETUAL, false, null);
        withProduct.setProductDetails(product);
        // getProduct falls back to the data's productDetails when no product was given to the
        // builder.
        assertSame(product, license(withProduct, null, null, null).getProduct());
    }

    @Test
    public void increaseConsumptionKeepsAndPersistsTheCount() {
        License consumption = License.builder().data(data(LicenseType.CONSUMPTION, false, null)).repository(repository).build();
        // The count goes from 0 to 1, then to 3, and each step is saved, giving [1, 3].
        consumption.increaseConsumption();
        consumption.increaseConsumption(2);
        assertEquals(3, consumption.getLocalConsumptions());
        assertEquals(List.of(1, 3), saved);

        License timeLimited = License.builder().data(data(LicenseType.TIME_LIMITED, false, FUTURE)).repository(repository).build();
        // A time-limited licence refuses local consumption.
        assertThrows(ZallaVikException.class, timeLimited::increaseConsumption);
        LicenseData overMax = data(LicenseType.CONSUMPTION, false, null);
        overMax.setTotalConsumptions(6);
        // totalConsumptions 6 is already past maxConsumptions 5, so one more is refused.
        assertThrows(ConsumptionException.class, () -> License.builder().data(overMax).repository(repository).build().increaseConsumption());
        // Refused increases save nothing.
        assertEquals(List.of(1, 3), saved);
    }

    @Test
    public void consumptionsGoThroughTheServiceAndAreRefused() throws Exception {
        License consumption = License.builder().data(data(LicenseType.CONSUMPTION, false, null))
                .identity(id).service(service).localConsumptions(7).build();
        // With seven local consumptions recorded, the add_consumption request is expected to carry
        // consumptions 6.
        assertEquals("6", assertRefused(server, () -> consumption.syncConsumptions(null),
                "POST", "/api/v4/add_consumption").get("consumptions"));

        License timeLimited = license(data(LicenseType.TIME_LIMITED, false, FUTURE), null, null, null);
        // The feature code is sent even for a time-limited licence, through
        // add_feature_consumption.
        assertEquals("F", assertRefused(server, () -> timeLimited.increaseFeatureConsumption("F", null),
                "POST", "/api/v4/add_feature_consumption").get("feature"));
    }

    @Test
    public void localCheckVerifiesTheSignatureWithTheVendorKey() {
        // No vendor public key is on the class path, so no licence passes verification.
        License perpetual = license(data(LicenseType.PERPETUAL, false, null), null, null, null);
        ZallaVikException e = assertThrows(ZallaVikException.class, () -> perpetual.localCheck(null));
        assertEquals("License signature could not be verified", e.getMessage());
        // The check fails without sending any request.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void createFromCheckKeepsIdentityAndTakesTheCheck() {
        Product product = Product.builder().shortCode("P").build();
        License old = License.builder().data(data(LicenseType.PERPETUAL, false, null)).identity(id).product(product)
                .hardwareId("HW").service(service).repository(repository).build();
        LicenseData fresh = data(LicenseType.TIME_LIMITED, false, FUTURE);
        // The new licence takes its data and three flags from the check, and everything else from
        // the old licence.
        License created = License.createFromCheck(old, CheckResponse.builder().data(fresh)
                .expired(true).licenseActive(false).licenseEnabled(true).build());
        assertSame(fresh, created.getData());
        assertSame(id, created.getIdentity());
        assertSame(product, created.getProduct());
        assertEquals("HW", created.getHardwareId());
        assertSame(service, created.getService());
        assertSame(repository, created.getRepository());
        // expired maps to remoteExpired, licenseActive to active and licenseEnabled to enabled.
        assertEquals(Boolean.TRUE, created.getRemoteExpired());
        assertEquals(Boolean.FALSE, created.getActive());
        assertEquals(Boolean.TRUE, created.getEnabled());
    }
}
