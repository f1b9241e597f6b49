/*
 * Callback interface for license check results. Both methods default to doing nothing, and the
 * nested class is the no-op implementation FloatingConfiguration falls back to.
 */
package com.zallavik.floating;

import com.zallavik.dto.CheckResponse;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

/**
 * Subscriber notified about the results of license checks
 */
public interface CheckLicenseSubscriber {
    default void onSuccess(CheckResponse checkResponse) { }
    default void onError(LicenseIdentity identity, ZallaVikException exception) { }

    class IgnoreCheckEventSubscriber implements CheckLicenseSubscriber { }
}
