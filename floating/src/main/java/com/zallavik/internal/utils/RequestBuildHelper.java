/*
 * Fills request builders from three sources. The configuration supplies the product code and the
 * SDK and app details, the device identity supplies the hardware id, and the licence identity
 * supplies the key, username and licence id. The builder types are generic, so subclass builders
 * can be passed in and filled in place. Callers then set the remaining fields and build.
 */
package com.zallavik.internal.utils;

import com.zallavik.BaseConfiguration;
import com.zallavik.dto.ActivationRequest;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.hardware.MachineInfo;
import com.zallavik.identity.DeviceIdentity;
import com.zallavik.model.LicenseIdentity;

public class RequestBuildHelper {

    private RequestBuildHelper() {
        // nothing to do
    }

    /**
     * Sets the fields shared by every request and returns the same builder; the password is left
     * to the caller.
     */
    public static LicenseRequest.LicenseRequestBuilder<?, ?> sharedBuilder(BaseConfiguration configuration, DeviceIdentity deviceIdentity,
                                                                         LicenseIdentity identity, LicenseRequest.LicenseRequestBuilder<?, ?> builder) {
        return builder.product(configuration.getProductCode())
                .hardwareId(deviceIdentity.getDeviceId())
                .licenseKey(identity.getLicenseKey())
                .username(identity.getUsername())
                .licenseId(identity.getLicenseId());
    }

    /**
     * Starts a fresh LicenseRequest builder and applies sharedBuilder to it, so the result still
     * has no password.
     */
    public static LicenseRequest.LicenseRequestBuilder<?, ?> prepareBuilder(BaseConfiguration configuration, DeviceIdentity deviceIdentity,
                                                                          LicenseIdentity identity) {
        return sharedBuilder(configuration, deviceIdentity, identity, LicenseRequest.builder());
    }

    /**
     * Writes into the given builder and returns nothing, so it is called next to sharedBuilder
     * rather than chained after it.
     */
    public static void machineInfo(MachineInfo machine, BaseConfiguration configuration, ActivationRequest.ActivationRequestBuilder<?, ?> builder) {
        builder.macAddress(machine.getMacAddress())
                .ipAddresses(machine.getIpAddresses())
                .osVersion(machine.getOsVersion())
                .hostname(machine.getHostname())
                .vmInfo(machine.getVmInfo())
                .sdkVersion(configuration.getSdkVersion())
                .appName(configuration.getAppName())
                .appVersion(configuration.getAppVersion());
    }
}
