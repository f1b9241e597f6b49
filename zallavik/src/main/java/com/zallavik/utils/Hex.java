/*
 * Hex text for byte arrays; HardwareInfo uses it for MAC addresses.
 */
package com.zallavik.utils;

public class Hex {

    private Hex() {}

    /**
     * Two lower-case hex digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
