package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.identity.DeviceIdentity;

/**
 * Returns the identity provider's key directly on every call, without caching it.
 */
public class DirectHardwareId implements DeviceIdentity {

    private final IdentityProvider identityProvider;

    public DirectHardwareId(IdentityProvider identityProvider) {
        this.identityProvider = identityProvider;
    }

    @Override
    public String getDeviceId(Context context) {
        // The provider runs on every call, so a provider returning random keys gives a new id each
        // time.
        return identityProvider.getKey(context);
    }
}
