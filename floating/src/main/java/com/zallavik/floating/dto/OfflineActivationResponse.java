/*
 * Immutable offline activation result: a request code and a licence id.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class OfflineActivationResponse {
    String requestCode;
    Long licenseId;
}
