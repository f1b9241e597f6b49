/*
 * Callbacks for the result of a license check: onError gets the identity and the exception, and
 * onSuccess gets the response. Both default to no-ops, which IgnoreCheckEventSubscriber inherits
 * unchanged.
 */
package com.zallavik.floating.subscribers;

import com.zallavik.dto.CheckResponse;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;

public interface CheckLicenseSubscriber {

    public default void onError(LicenseIdentity identity, ZallaVikException exception) {}

    public default void onSuccess(CheckResponse checkResponse) {}

    static class IgnoreCheckEventSubscriber implements CheckLicenseSubscriber {
    }
}
