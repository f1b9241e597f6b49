package com.zallavik.dto;

import lombok.Data;
import lombok.experimental.SuperBuilder;

/**
 * Fields shared by every license request; subclasses add their own on the same builder.
 */
@Data
@SuperBuilder
public class LicenseRequest {
    private String product;
    private String hardwareId;
    private String licenseKey;
    private String username;
    private String password;
    private Long licenseId;
}
