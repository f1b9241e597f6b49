package com.zallavik.utils;

import com.zallavik.model.exceptions.infrastructure.InfrastructureException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertFileReader {

    private CertFileReader() {
        // nothing to do
    }

    /**
     * Reads the (first) X.509 certificate of a PEM file; null when no path is given.
     */
    public static X509Certificate readPEM(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException | CertificateException e) {
            throw new InfrastructureException(e);
        }
    }
}
