package com.zallavik.identity;

import android.content.Context;

/**
 * Implementations either cache the device id or compute it on each call.
 */
public interface DeviceIdentity {

    String getDeviceId(Context context);

    /**
     * For callers without a Context (plain Java): suits providers that need none, such as
     * ONCE_PER_PROCESS.
     */
    default String getDeviceId() {
        return getDeviceId(null);
    }
}
