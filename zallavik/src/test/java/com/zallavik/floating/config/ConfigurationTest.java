/*
 * Checks the floating configuration builder: the defaults it fills in, how a service URL becomes
 * the API URL, and which combinations build() rejects with ConfigurationException.
 */
package com.zallavik.floating.config;

import static org.junit.Assert.*;

import com.zallavik.hardware.MockProvider;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.model.exceptions.ConfigurationException;

import java.time.Duration;

import org.junit.Test;

public class ConfigurationTest {

    /**
     * Sets the three keys the rejection test shows are required; tests add settings to it or leave
     * one key out.
     */
    private static FloatingConfiguration.FloatingConfigurationBuilder valid() {
        return FloatingConfiguration.builder().apiKey("k").productCode("P").sharedKey("s");
    }

    @Test
    public void builderAppliesFloatingDefaults() {
        FloatingConfiguration c = valid().serviceURL("http://host/").build();
        assertTrue(c.isEnablePeriodicCheck());
        assertSame(HardwareIdStrategy.ONCE_PER_PROCESS, c.getIdentityProvider());
        assertTrue(c.isCacheHardwareID());
        assertTrue(c.isEnableRetrying());
        assertFalse(c.isOfflineMode());
        assertEquals(Duration.ofHours(1), c.getCheckPeriod());
        assertEquals("http://host/api/v4/", c.getApiUrl());
        assertEquals("https://api.zallavik.com/api/v4/", valid().build().getApiUrl());
    }

    @Test
    public void missingKeysAndUncachedOncePerProcessAreRejected() {
        // Each of these three builds leaves out one required key in turn: apiKey, then
        // productCode, then sharedKey.
        assertThrows(ConfigurationException.class, () -> FloatingConfiguration.builder().productCode("P").sharedKey("s").build());
        assertThrows(ConfigurationException.class, () -> FloatingConfiguration.builder().apiKey("k").sharedKey("s").build());
        assertThrows(ConfigurationException.class, () -> FloatingConfiguration.builder().apiKey("k").productCode("P").build());
        // RepositoryAndIdentityTest shows ONCE_PER_PROCESS gives a new id on each call, so turning
        // caching off with it would give a different id every time.
        assertThrows(ConfigurationException.class,
                () -> valid().cacheHardwareID(false).identityProvider(HardwareIdStrategy.ONCE_PER_PROCESS).build());
        // The same switch is allowed with a provider that gives a stable id.
        assertFalse(valid().cacheHardwareID(false).identityProvider(new MockProvider()).build().isCacheHardwareID());
    }
}
