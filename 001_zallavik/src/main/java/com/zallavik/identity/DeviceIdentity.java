package com.zallavik.identity;

import android.content.Context;

/**
 * Implementations either cache the device id or compute it on each call.
 */
public interface DeviceIdentity {

    String getDeviceId(Context context);
}
