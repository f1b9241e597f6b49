package com.zallavik.floating;

import com.zallavik.LicenseData;
import com.zallavik.floating.dto.ProxyRequest;
import com.zallavik.model.exceptions.ZallaVikException;

/**
 * Subscriber notified about the results of registrations with the floating server
 */
public interface ProxyRegisterSubscriber {
    default void onSuccess(LicenseData licenseData) { }
    default void onError(ProxyRequest proxyRequest, ZallaVikException exception) { }

    /**
     * No-op subscriber used when proxyRegisterSubscriber is not given.
     */
    class IgnoreRegisterEventSubscriber implements ProxyRegisterSubscriber { }
}
