/*
 * Encrypts text under a key string and reverses the process. decrypt splits the decoded bytes back
 * into the 12-byte IV and the rest, so it depends on encrypt's byte layout and on both methods
 * using the same constants.
 */
package com.zallavik.utils;

import com.zallavik.model.exceptions.ZallaVikException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the SHA-256 of the key as the AES key. The encrypted form is Base64 text of the
 * IV followed by the cipher text, so it can be stored and read back as a String.
 */
public class AESEncrypt {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private AESEncrypt() {}

    public static byte[] encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call; GCM must never reuse an IV with the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: 10 bytes of text give 12 IV + 10 cipher + 16 tag = 38 bytes, which become
            // 52 Base64 characters.
            byte[] ivAndEncrypted = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return Base64.getEncoder().encode(ivAndEncrypted);
        } catch (GeneralSecurityException e) {
            throw new ZallaVikException("Error encrypting license.", e);
        }
    }

    public static byte[] decrypt(String encrypted, String key) {
        try {
            // trim drops surrounding whitespace such as a trailing newline; bad Base64 throws
            // IllegalArgumentException, which is caught below.
            byte[] ivAndEncrypted = Base64.getDecoder().decode(encrypted.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, ivAndEncrypted, 0, IV_LENGTH));
            // A wrong key or altered data fails the tag check and throws.
            return cipher.doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ZallaVikException("Error decrypting license.", e);
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // Any key string hashes to 32 bytes, so AES runs with a 256-bit key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
