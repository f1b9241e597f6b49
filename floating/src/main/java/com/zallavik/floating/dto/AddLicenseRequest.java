/*
 * Immutable, builder-made request body that pairs a license key with a product identifier.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public final class AddLicenseRequest {
    private final String licenseKey;
    private final String product;
}
