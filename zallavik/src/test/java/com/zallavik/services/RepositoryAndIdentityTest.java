/*
 * Runs under Robolectric to get an Android Context. Checks that the encrypted file repository
 * round-trips a licence without writing it in plain text, and how device ids depend on the
 * provider, the ONCE_PER_PROCESS strategy and the caching switch in DeviceCacheFactory.
 */
package com.zallavik.services;

import static org.junit.Assert.*;

import android.content.Context;

import com.zallavik.License;
import com.zallavik.LicenseData;
import com.zallavik.floating.config.FloatingConfiguration;
import com.zallavik.hardware.HardwareKeyProvider;
import com.zallavik.hardware.MockProvider;
import com.zallavik.identity.DeviceCacheFactory;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.LicenseType;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryAndIdentityTest {
    /**
     * Pattern for an id of exactly 64 lowercase hex digits.
     */
    private static final String HEX64 = "[0-9a-f]{64}";
    private final Context context = RuntimeEnvironment.getApplication();

    private static FloatingConfiguration.FloatingConfigurationBuilder config() {
        return FloatingConfiguration.builder().apiKey("k").productCode("P").sharedKey("s");
    }

    @Test
    public void encryptedFileRepositorySavesLoadsAndDeletes() throws Exception {
        EncryptedFileLicenseRepository repository = new EncryptedFileLicenseRepository(config().build(), context);
        LicenseData data = LicenseData.builder().licenseType(LicenseType.TIME_LIMITED).maxActivations(3)
                .validityPeriod(ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 0, ZoneOffset.ofHours(2)))
                .licenseSignature("sig").build();
        License license = License.builder().data(data).identity(ActivationLicense.fromKey("KEY")).hardwareId("HW")
                .localConsumptions(4).build();

        repository.save(license);
        // The file is "license.key" inside the app directory named after the product code "P".
        File file = new File(context.getDir("P", Context.MODE_PRIVATE), "license.key");
        String stored = new String(Files.readAllBytes(file.toPath()));
        // The stored bytes must contain neither the licence key, the licence type's JSON text nor
        // a brace, so the licence is not written as plain JSON.
        assertFalse(stored, stored.contains("KEY") || stored.contains("time-limited") || stored.contains("{"));

        License loaded = repository.load();
        // The loaded data must equal the saved data, including the validity period with its +02:00
        // offset.
        assertEquals(data, loaded.getData());
        assertEquals("KEY", loaded.getIdentity().getLicenseKey());
        assertEquals("HW", loaded.getHardwareId());
        assertEquals(4, loaded.getLocalConsumptions());

        // After delete the file is gone and load returns null instead of failing.
        repository.delete();
        assertFalse(file.exists());
        assertNull(repository.load());
    }

    @Test
    public void deviceIdsFollowProviderAndCaching() {
        // HardwareKeyProvider gives a 64-hex-digit key that is the same from a second instance for
        // the same context.
        String key = new HardwareKeyProvider().getKey(context);
        assertTrue(key, key.matches(HEX64));
        assertEquals(key, new HardwareKeyProvider().getKey(context));

        // ONCE_PER_PROCESS needs no context but gives a new key on each call, so it stays stable
        // only when cached.
        String once = HardwareIdStrategy.ONCE_PER_PROCESS.getKey(null);
        assertTrue(once, once.matches(HEX64));
        assertNotEquals(once, HardwareIdStrategy.ONCE_PER_PROCESS.getKey(null));

        // The default configuration caches, so two calls return the same id even with a null
        // context.
        DeviceIdentity cached = DeviceCacheFactory.create(config().build());
        assertEquals(cached.getDeviceId(null), cached.getDeviceId(null));

        // With caching off, each getDeviceId calls the provider again, so the counter yields "id1"
        // and then "id2".
        AtomicInteger runs = new AtomicInteger();
        DeviceIdentity direct = DeviceCacheFactory.create(config().cacheHardwareID(false)
                .identityProvider(c -> "id" + runs.incrementAndGet()).build());
        assertEquals("id1", direct.getDeviceId(context));
        assertEquals("id2", direct.getDeviceId(context));

        assertEquals("mock-ima-id", new MockProvider().getKey(context));
    }
}
