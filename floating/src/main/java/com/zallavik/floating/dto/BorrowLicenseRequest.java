/*
 * Immutable borrow request; borrowedUntil is sent as a plain string.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BorrowLicenseRequest {
    String borrowedUntil;
    String username;
}
