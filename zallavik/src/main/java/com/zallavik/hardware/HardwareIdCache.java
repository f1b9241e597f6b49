/*
 * Asks the provider for its key on the first call and returns the stored key after that. The
 * volatile field is read without locking on the fast path, while the synchronized setup rechecks
 * it, so callers racing on the first call reach the provider only once.
 */
package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.identity.DeviceIdentity;

public class HardwareIdCache implements DeviceIdentity {

    private final IdentityProvider provider;
    private volatile String hardwareId;

    public HardwareIdCache(IdentityProvider provider) {
        this.provider = provider;
    }

    @Override
    public String getDeviceId(Context context) {
        if (hardwareId == null) {
            return setupHardwareId(context);
        }
        return hardwareId;
    }

    private synchronized String setupHardwareId(Context context) {
        // A null key from the provider is never stored, so the provider is asked again on the next
        // call.
        if (hardwareId != null) {
            return hardwareId;
        }
        hardwareId = provider.getKey(context);
        return hardwareId;
    }
}
