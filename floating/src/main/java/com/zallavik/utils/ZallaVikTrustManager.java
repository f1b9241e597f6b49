/*
 * Builds two trust managers when constructed. One is the JVM default, made from a null key store.
 * The other, made only when certificates are given, uses an in-memory key store that holds just
 * those certificates. Each check asks the default manager first and turns to the additional one
 * only after a CertificateException, and the additional manager's own exception then propagates.
 * getAcceptedIssuers joins both issuer lists, with the defaults first.
 */
package com.zallavik.utils;

import com.zallavik.model.exceptions.infrastructure.InfrastructureException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the JVM's default trust manager trusts, plus the given certificates.
 */
public class ZallaVikTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;
    /**
     * Null when no additional certificates are given.
     */
    private final X509TrustManager additionalTrustManager;

    public ZallaVikTrustManager(X509Certificate[] additionalCerts) {
        try {
            defaultTrustManager = trustManager(null);
            if (additionalCerts == null || additionalCerts.length == 0) {
                additionalTrustManager = null;
            } else {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and a null password creates an empty store, which
                // must exist before entries can be set.
                keyStore.load(null, null);
                for (int i = 0; i < additionalCerts.length; i++) {
                    // Aliases are made unique by index, for example additional-0 and additional-1,
                    // because an entry with an existing alias would replace the earlier one.
                    keyStore.setCertificateEntry("additional-" + i, additionalCerts[i]);
                }
                additionalTrustManager = trustManager(keyStore);
            }
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures are rethrown unchecked, so the constructor can throw
            // InfrastructureException.
            throw new InfrastructureException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            if (additionalTrustManager == null) {
                throw e;
            }
            // If the chain fails here as well, this exception is thrown and the default manager's
            // exception is dropped.
            additionalTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (additionalTrustManager == null) {
                throw e;
            }
            additionalTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] defaults = defaultTrustManager.getAcceptedIssuers();
        if (additionalTrustManager == null) {
            return defaults;
        }
        X509Certificate[] additional = additionalTrustManager.getAcceptedIssuers();
        // With 140 default issuers and 2 additional ones, copyOf makes a 142-slot array and
        // arraycopy fills slots 140 and 141.
        X509Certificate[] all = Arrays.copyOf(defaults, defaults.length + additional.length);
        System.arraycopy(additional, 0, all, defaults.length, additional.length);
        return all;
    }

    /**
     * A null key store gives the JVM's default trust manager.
     */
    private static X509TrustManager trustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The first X509TrustManager that the factory returns is used, and any others are ignored.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }
}
