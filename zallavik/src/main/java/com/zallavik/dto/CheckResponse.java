package com.zallavik.dto;

import com.zallavik.LicenseData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * A check_license reply: the license data and the three status flags sent beside it.
 */
@Data
@Builder
@AllArgsConstructor
public class CheckResponse {
    private LicenseData data;
    private boolean expired;
    private boolean licenseActive;
    private boolean licenseEnabled;
}
