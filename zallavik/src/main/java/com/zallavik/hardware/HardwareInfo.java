package com.zallavik.hardware;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zallavik.utils.Hex;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes the device: buildHardWareId for Android devices, getMachineInfo for any JVM (it makes
 * no Android calls).
 */
public class HardwareInfo {

    private HardwareInfo() {}

    /**
     * ANDROID_ID followed by the device's build fields; the same device gives the same text.
     */
    public static String buildHardWareId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return String.join("|", String.valueOf(androidId), Build.BOARD, Build.BRAND, Build.DEVICE,
                Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
    }

    /**
     * From java.net and system properties only; vmInfo stays unset, as they don't tell a
     * virtual machine.
     */
    public static MachineInfo getMachineInfo() {
        String macAddress = null;
        List<String> ipAddresses = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (macAddress == null && hardwareAddress != null) {
                    macAddress = Hex.bytesToHex(hardwareAddress);
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    ipAddresses.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // Leaves the network fields empty; the rest still describes the machine.
        }
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = null;
        }
        return MachineInfo.builder()
                .macAddress(macAddress)
                .ipAddresses(String.join(",", ipAddresses))
                .osVersion(System.getProperty("os.name") + " " + System.getProperty("os.version"))
                .hostname(hostname)
                .build();
    }
}
