package com.zallavik.floating;

import com.zallavik.floating.dto.LicenseBorrowResponse;

/**
 * Subscriber notified when a borrowed license expires
 */
public interface BorrowedLicenseExpirationSubscriber {
    default void onBorrowedLicenseExpiration(LicenseBorrowResponse licenseBorrowResponse) { }

    /**
     * No-op subscriber that the floating configuration falls back to when none is set.
     */
    class IgnoreEventSubscriber implements BorrowedLicenseExpirationSubscriber { }
}
