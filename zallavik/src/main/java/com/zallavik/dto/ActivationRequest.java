package com.zallavik.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

/**
 * Activation request: the license fields plus a description of the machine and the application.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class ActivationRequest extends LicenseRequest {
    private String macAddress;
    private String ipAddresses;
    private String osVersion;
    private String hostname;
    private String vmInfo;
    private String sdkVersion;
    private String appName;
    private String appVersion;
}
