/*
 * Identity provider whose only constant hashes a new random UUID on each getKey call and
 * hex-encodes the SHA-256 digest. The key stays fixed for a process only when wrapped by a caching
 * DeviceIdentity. The context is ignored, so null is accepted.
 */
package com.zallavik.identity;

import android.content.Context;

import com.zallavik.IdentityProvider;
import com.zallavik.utils.Hex;

import java.util.UUID;

import org.bouncycastle.jcajce.provider.digest.SHA256;

public enum HardwareIdStrategy implements IdentityProvider {
    ONCE_PER_PROCESS {
        @Override
        public String getKey(Context context) {
            String uuid = UUID.randomUUID().toString();

            SHA256.Digest sha = new SHA256.Digest();
            byte[] digest = sha.digest(uuid.getBytes());

            return Hex.bytesToHex(digest);
        }
    }
}
