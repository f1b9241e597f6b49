/*
 * Picks the DeviceIdentity from configuration, wrapping the same configured provider either way:
 * with hardware-ID caching on, the key is fetched once and reused; otherwise the provider is asked
 * on every call.
 */
package com.zallavik.identity;

import com.zallavik.BaseConfiguration;
import com.zallavik.hardware.DirectHardwareId;
import com.zallavik.hardware.HardwareIdCache;

public class DeviceCacheFactory {

    private DeviceCacheFactory() {}

    public static DeviceIdentity create(BaseConfiguration configuration) {
        if (configuration.isCacheHardwareID()) {
            return new HardwareIdCache(configuration.getIdentityProvider());
        }
        return new DirectHardwareId(configuration.getIdentityProvider());
    }
}
