/*
 * Derives a device key by hashing the hardware description string from HardwareInfo with SHA-256
 * and hex-encoding the 32-byte digest.
 */
package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.utils.Hex;

import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareKeyProvider implements IdentityProvider {

    private static final Logger log = LoggerFactory.getLogger(HardwareKeyProvider.class);

    @Override
    public String getKey(Context context) {
        String hardwareInfo = HardwareInfo.buildHardWareId(context);
        // Logs the raw, unhashed hardware description at debug level.
        log.debug(hardwareInfo);
        SHA256.Digest sha = new SHA256.Digest();

        byte[] digest = sha.digest(hardwareInfo.getBytes());

        return Hex.bytesToHex(digest);
    }
}
