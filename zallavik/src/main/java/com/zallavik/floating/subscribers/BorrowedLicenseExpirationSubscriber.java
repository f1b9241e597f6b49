/*
 * Callback for a borrowed license's expiration; the default method does nothing, so
 * IgnoreEventSubscriber is a ready-made no-op.
 */
package com.zallavik.floating.subscribers;

import com.zallavik.floating.dto.LicenseBorrowResponse;

public interface BorrowedLicenseExpirationSubscriber {

    public default void onBorrowedLicenseExpiration(LicenseBorrowResponse licenseBorrowResponse) {}

    public static class IgnoreEventSubscriber implements BorrowedLicenseExpirationSubscriber {
    }
}
