/*
 * Immutable offline deactivation result holding only the request code.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class OfflineDeactivationResponse {
    String requestCode;
}
