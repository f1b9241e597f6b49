/*
 * Immutable borrow result: licence id, user, and borrowedUntil as a string.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class BorrowLicenseResponse {
    Long licenseId;
    String username;
    String borrowedUntil;
}
