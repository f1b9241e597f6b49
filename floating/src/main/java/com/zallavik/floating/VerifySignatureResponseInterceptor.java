/*
 * Checks signed Feign responses: after the rest of the chain has produced its result, a response
 * carrying a LicenseSignature header has its body checked against that signature, and anything
 * without the header passes through untouched. For a signed response, intercept reads the whole
 * body, loads a PEM certificate chain from the configured file, validates it with PKIX, then
 * verifies the body as SHA256withRSA with the first certificate's public key. The chain file is
 * read and parsed again for every signed response. Every failure ends as a ZallaVikException, and
 * the response is closed before returning.
 */
package com.zallavik.floating;

import com.zallavik.model.exceptions.ZallaVikException;

import feign.InvocationContext;
import feign.Response;
import feign.ResponseInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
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
 * A feign client response interceptor that verifies response bodies when a LicenseSignature
 * header is present.
 * The signature is a base64 encoded SHA256withRSA signature of the response body. It is verified
 * with the public key of the first certificate in the chain in config.proxyCertPath, after the
 * chain itself has been validated.
 */
public class VerifySignatureResponseInterceptor implements ResponseInterceptor {

    /**
     * Read once at construction; may be null or blank, which is only rejected when a signed
     * response arrives.
     */
    private final String proxyCertPath;

    public VerifySignatureResponseInterceptor(ProxyConfiguration configuration) {
        try {
            this.proxyCertPath = configuration.getProxyCertPath();
        } catch (Exception e) {
            // Any exception from reading the configuration is wrapped here, so construction fails
            // early.
            throw new ZallaVikException("Failed to load public key", e);
        }
    }

    @Override
    public Object intercept(InvocationContext invocationContext, Chain chain) throws Exception {
        // The chain runs first, so the returned result is built before the signature is checked; a
        // failed check replaces it with an exception.
        Object result = chain.next(invocationContext);
        try (Response response = invocationContext.response()) {
            Collection<String> licSignature = response.headers().get("LicenseSignature");
            // A missing or empty header skips every check and returns the result as is.
            if (licSignature == null || licSignature.size() == 0) {
                // no signature issued for this response -> proceed
                return result;
            }
            
            // A signed response with no usable certificate path is an error rather than a silent
            // pass.
            if (proxyCertPath == null || proxyCertPath.trim().isEmpty()) {
                // certificate chain is not configured
                throw new ZallaVikException("missing proxyCertPath in ProxyConfiguration");
            }
            
            // certificate chain verification is enabled
            String signatureBase64 = licSignature.stream().findFirst().get();
            // Reads the entire body into memory, because the signature covers every byte of it.
            byte[] body = this.readAllBytes(response.body().asInputStream());
            
            // Order matters: index 0 is treated as the signing certificate, and the last entry is
            // the trust anchor used in validateCertificateChain.
            List<X509Certificate> certificates = loadCertificateChainFromFile(proxyCertPath);
            validateCertificateChain(certificates);
            PublicKey publicKey = certificates.get(0).getPublicKey();
            
            if (!this.verifySignature(body, signatureBase64, publicKey)) {
                throw new ZallaVikException("Response signature verification failed");
            }
            return result;
        } catch (Exception e) {
            // Also wraps the exceptions thrown above, so every failure, including a bad signature,
            // surfaces under this message with the specific cause attached.
            throw new ZallaVikException("Could not verify LicenseSignature response header", e);
        }
    }

    private void validateCertificateChain(List<X509Certificate> certificates) {
        try {
            if (certificates.isEmpty()) {
                // An empty file gives an empty list, rejected here before get() calls could fail
                // on an empty list.
                throw new SecurityException("Certificate chain is empty");
            }
            
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            
            CertPath certPath = cf.generateCertPath(certificates);
            
            // The file's own last certificate is taken as the trust anchor; with a
            // single-certificate file, index 0 and the anchor are the same certificate.
            X509Certificate rootCert = certificates.get(certificates.size() - 1);
            
            TrustAnchor trustAnchor = new TrustAnchor(rootCert, null);
            PKIXParameters params = new PKIXParameters(Collections.singleton(trustAnchor));
            // Validation therefore looks up no revocation lists or OCSP responders.
            params.setRevocationEnabled(false); // No CRL checking
            
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            validator.validate(certPath, params);
        } catch (Exception e) {
            throw new ZallaVikException("Certificate chain validation failed", e);
        }
    }

    /**
     * Reads all bytes from an InputStream.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int nRead;
        // Copies 1024-byte chunks until read returns -1 at end of stream.
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    private boolean verifySignature(byte[] data, String signatureBase64, PublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data);

            // Uses the basic Base64 alphabet; malformed input throws IllegalArgumentException,
            // which this catch does not list but intercept's catch wraps.
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);

            // Returns false on a mismatch instead of throwing; intercept turns false into an
            // exception.
            return verifier.verify(signatureBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new ZallaVikException("Error verifying response body signature", e);
        }
    }

    private List<X509Certificate> loadCertificateChainFromFile(String certPath) {
        try {
            // Decoded as UTF-8, so the file is expected to hold PEM text, not DER bytes.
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
            
            // The lookahead split keeps each BEGIN marker at the start of its piece; for two PEM
            // blocks this gives two pieces, plus a leading piece for any text before the first
            // marker.
            String[] certParts = certChain.split("(?=-----BEGIN CERTIFICATE-----)");
            
            for (String certPart : certParts) {
                // Blank pieces, such as the empty text before a leading marker, are skipped rather
                // than parsed.
                if (!certPart.trim().isEmpty()) {
                    ByteArrayInputStream certStream = new ByteArrayInputStream(certPart.trim().getBytes(StandardCharsets.UTF_8));
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);
                    certificates.add(cert);
                }
            }
            
            // Certificates stay in file order, which the callers rely on for leaf-first and
            // root-last.
            return certificates;
        } catch (CertificateException e) {
            throw new ZallaVikException("Error parsing certificate chain", e);
        }
    }
    
}
