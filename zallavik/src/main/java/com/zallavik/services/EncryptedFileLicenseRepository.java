/*
 * Stores a single License as AES-encrypted JSON in a file named license.key, inside a private app
 * directory named after the product code. save serializes with Gson, encrypts with the configured
 * shared key and overwrites the file. load reads the whole file back, decrypts it and deserializes
 * it. delete removes the file. All three resolve the file through createDirsForLicense, which also
 * creates the directory each time it is called.
 */
package com.zallavik.services;

import android.content.Context;

import com.google.gson.Gson;
import com.zallavik.BaseConfiguration;
import com.zallavik.JsonSerialization;
import com.zallavik.License;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.utils.AESEncrypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class EncryptedFileLicenseRepository implements LicenseRepository {

    private static final String DEFAULT_DIR = "ZallaVik";
    public static final String LICENSE_KEY = "license.key";

    private final String licensePath;
    private final BaseConfiguration configuration;
    private final Gson customGson;

    private final Context context;

    public EncryptedFileLicenseRepository(BaseConfiguration configuration, Context context) {
        // Falls back to an absolute ZallaVik/<productCode>/license.key path when the
        // configured path is null or empty.
        this.licensePath = getLicenseFilePath(configuration.getLicenseFilePath(), configuration.getProductCode());
        this.context = context;
        this.customGson = JsonSerialization.createGson();
        this.configuration = configuration;
    }

    @Override
    public void save(License license) {
        // The try-with-resources closes the stream even when encryption or writing fails.
        try (FileOutputStream out = new FileOutputStream(new File(createDirsForLicense().toString()))) {

            // Uses the same shared key that request signing uses, so changing that key makes
            // earlier saved files undecryptable by load.
            byte[] encrypted = AESEncrypt.encrypt(customGson.toJson(license), configuration.getSharedKey());
            out.write(encrypted);

        } catch (IOException e) {
            // Any write failure becomes an unchecked ZallaVikException with only this message.
            throw new ZallaVikException("Error writing to license file.");
        }
    }

    @Override
    public void delete() {
        File file = new File(createDirsForLicense().toString());
        // The boolean result is ignored, so deleting a missing file silently does nothing.
        file.delete();
    }

    private Path createDirsForLicense() {
        // Context.getDir creates the directory when absent, so even load and delete can create it.
        File dir = context.getDir(configuration.getProductCode(), Context.MODE_PRIVATE);
        File license = new File(dir, EncryptedFileLicenseRepository.LICENSE_KEY);

        return license.toPath();
    }

    @Override
    public License load() {
        File file = new File(createDirsForLicense().toString());
        // A missing file yields null, the same result as a read failure.
        if (!file.exists()) return null;
        try (FileInputStream fis = new FileInputStream(new File(createDirsForLicense().toString()))) {

            // The length is cast to int and the buffer is filled with a single read call.
            int size = (int) file.length();
            byte[] encrypted = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(fis);
            buf.read(encrypted, 0, encrypted.length);
            buf.close();

            // The ciphertext bytes are turned into a String with the platform default charset
            // before being handed to decrypt.
            byte[] decrypted = AESEncrypt.decrypt(new String(encrypted), configuration.getSharedKey());
            String license = new String(decrypted);

            return customGson.fromJson(license, License.class);
        } catch (IOException e) {
            // IOException is mapped to null, so callers cannot tell an unreadable file from an
            // absent one.
            return null;
        }
    }

    private String getLicenseFilePath(String licenseFilePath, String productCode) {
        if (licenseFilePath == null || "".equals(licenseFilePath)) {
            licenseFilePath = LICENSE_KEY;
            // toAbsolutePath resolves against the process's current working directory.
            return Paths.get(DEFAULT_DIR, productCode, licenseFilePath).toAbsolutePath().toString();
        } else {
            return licenseFilePath;
        }
    }
}
