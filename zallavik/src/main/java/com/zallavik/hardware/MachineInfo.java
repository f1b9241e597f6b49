/*
 * Immutable holder of machine details, built through the Lombok builder on the package-private
 * constructor, with generated getters for each field.
 */
package com.zallavik.hardware;

import lombok.Builder;
import lombok.Getter;

@Getter
public class MachineInfo {
    private final String macAddress;
    private final String ipAddresses;
    private final String osVersion;
    private final String hostname;
    private final String vmInfo;

    /**
     * Any non-null, non-empty vmInfo counts as a VM; null and "" both mean not a VM.
     */
    public boolean isVM() {
        return vmInfo != null && !"".equals(vmInfo);
    }

    @Builder
    MachineInfo(String macAddress, String ipAddresses, String osVersion, String hostname, String vmInfo) {
        this.macAddress = macAddress;
        this.ipAddresses = ipAddresses;
        this.osVersion = osVersion;
        this.hostname = hostname;
        this.vmInfo = vmInfo;
    }
}
