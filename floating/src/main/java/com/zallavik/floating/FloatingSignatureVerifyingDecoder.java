/*
 * Wraps another Feign decoder so that responses carrying a LicenseSignature header are checked
 * before decoding. The body is read fully into memory, a PEM certificate chain is loaded from the
 * configured proxy certificate path, and the chain is validated with PKIX. The public key of the
 * chain's first certificate must then verify a Base64 SHA256withRSA signature over the raw body
 * bytes. Those bytes are placed in a rebuilt response and handed to the delegate. Responses
 * without the header go to the delegate as they are, and failures on the signed path surface as
 * ZallaVikException.
 */
package com.zallavik.floating;

import com.zallavik.model.exceptions.ZallaVikException;

import feign.Response;
import feign.Util;
import feign.codec.Decoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A decoder that validates the signature of the response data.
 */
public class FloatingSignatureVerifyingDecoder implements Decoder {

    private final Decoder delegate;
    /**
     * Read once at construction; a null or blank path is rejected only when a signed response
     * arrives, so unsigned traffic works without it.
     */
    private final String proxyCertPath;

    public FloatingSignatureVerifyingDecoder(Decoder delegate, ProxyConfiguration configuration) {
        this.delegate = delegate;
        this.proxyCertPath = configuration.getProxyCertPath();
    }

    @Override
    public Object decode(Response response, Type type) throws IOException {
        // Both a null result and an empty collection mean the response is unsigned, so no
        // certificate or signature work is done.
        Collection<String> headers = response.headers().get("LicenseSignature");

        if (headers != null && !headers.isEmpty()) {
            try {
                if (proxyCertPath == null || proxyCertPath.trim().isEmpty()) {
                    throw new ZallaVikException("missing proxyCertPath in ProxyConfiguration");
                }
                
                // The body stream can be read only once, so the bytes are kept for both the
                // signature check and the rebuilt response passed to the delegate.
                byte[] bodyBytes = Util.toByteArray(response.body().asInputStream());
                // Only the first header value is used; any further values are ignored.
                String signatureBase64 = headers.stream().findFirst().get();

                // The file is read and parsed again for every signed response, so edits to it
                // apply without rebuilding the decoder.
                List<X509Certificate> certificates = loadCertificateChainFromFile(this.proxyCertPath);

                validateCertificateChain(certificates);

                // Index 0 is taken as the signing certificate, so the file must list the leaf
                // first and the root last, matching the order validateCertificateChain expects.
                PublicKey publicKey = certificates.get(0).getPublicKey();
                if (!verifySignature(bodyBytes, signatureBase64, publicKey)) {
                    throw new ZallaVikException("Response signature verification failed");
                }

                Response newResponse = response.toBuilder()
                        .body(bodyBytes)
                        .build();

                return delegate.decode(newResponse, type);
            } catch (ZallaVikException e) {
                // Rethrown unchanged to keep the specific message; any other failure, such as an
                // IOException while reading the body, is wrapped with a generic one.
                throw e;
            } catch (Exception e) {
                throw new ZallaVikException("Could not verify LicenseSignature response header", e);
            }
        }


        return delegate.decode(response, type);
    }

    private void validateCertificateChain(List<X509Certificate> certificates) {
        try {
            if (certificates.isEmpty()) {
                throw new SecurityException("Certificate chain is empty");
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath certPath = cf.generateCertPath(certificates);

            // The last entry becomes the only trust anchor, so the chain is validated against a
            // root taken from the same file, and revocation checking is switched off.
            X509Certificate rootCert = certificates.get(certificates.size() - 1);
            TrustAnchor trustAnchor = new TrustAnchor(rootCert, null);

            PKIXParameters params = new PKIXParameters(Collections.singleton(trustAnchor));
            params.setRevocationEnabled(false);

            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(certPath, params);

        } catch (Exception e) {
            throw new ZallaVikException("Certificate chain validation failed", e);
        }
    }

    private boolean verifySignature(byte[] data, String signatureBase64, PublicKey publicKey) {
        try {
            Signature  verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data);
            // Expects standard Base64; malformed input throws IllegalArgumentException, which the
            // catch below wraps.
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            return verifier.verify(signatureBytes);
        } catch (Exception e) {
            throw new ZallaVikException("Error verifying response body signature", e);
        }
    }
    
    private List<X509Certificate> loadCertificateChainFromFile(String certPath) {
        try {
            byte[] certBytes = Files.readAllBytes(Paths.get(certPath));
            String certContent = new String(certBytes, StandardCharsets.UTF_8);
            return parseCertificateChain(certContent);
        } catch (IOException e) {
            throw new ZallaVikException("Error reading certificate file: " + certPath, e);
        }
    }

    
    private List<X509Certificate> parseCertificateChain(String certChain) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certificates = new ArrayList<>();

            // The lookahead split keeps each BEGIN marker with its own block; for example, a leaf
            // followed by a root yields two parts, and whitespace-only parts are skipped below.
            String[] certParts = certChain.split("(?=-----BEGIN CERTIFICATE-----)");

            for (String certPart : certParts) {
                if (!certPart.trim().isEmpty()) {
                    ByteArrayInputStream certStream = new ByteArrayInputStream(certPart.trim().getBytes(StandardCharsets.UTF_8));
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
                    certificates.add(cert);
                }
            }
            return certificates;
        } catch (CertificateException e) {
            throw new ZallaVikException("Error parsing certificate chain", e);
        }
    }
}
