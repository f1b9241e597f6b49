/*
 * Runs TestServer over https with a self-signed RSA certificate, created once for the class and
 * written as PEM to a temporary file. proxyCertPath points the service at that file. The tests
 * check that the handshake succeeds only when that path is set. They also check that a
 * LicenseSignature header on ping replies is verified against that certificate's key.
 */
package com.zallavik.floating;

import static com.zallavik.floating.TestServer.assertRefused;
import static org.junit.Assert.*;

import com.zallavik.model.exceptions.ZallaVikException;

import feign.RetryableException;
import feign.codec.DecodeException;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.Base64;

import javax.net.ssl.SSLException;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** A floating server over https with a self-signed certificate, which also signs its replies. */
public class TlsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static HeldCertificate certificate;
    private static String certPath;
    private TestServer srv;

    @BeforeClass
    public static void certificate() throws Exception {
        // The certificate names the localhost's canonical host name, so that it covers the host
        // the service connects to.
        certificate = new HeldCertificate.Builder().rsa2048()
                .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName()).build();
        File pem = tmp.newFile("proxy.pem");
        Files.writeString(pem.toPath(), certificate.certificatePem());
        certPath = pem.getPath();
    }

    @Before
    public void setUp() throws Exception {
        // The server presents the held certificate on each TLS connection.
        srv = new TestServer(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        srv.web.shutdown();
    }

    @Test
    public void bothClientsTrustTheCertificateOfProxyCertPath() throws Exception {
        ProxyFloatingService service = new ProxyFloatingService(srv.proxy().proxyCertPath(certPath).build());
        assertTrue(service.isV2Api());
        // A recorded handshake shows the request arrived over TLS; the check is repeated for the
        // later API call as well.
        assertNotNull(srv.take().getHandshake());
        assertRefused(service::getLicense);
        assertNotNull(srv.take().getHandshake());
    }

    @Test
    public void withoutProxyCertPathTheHandshakeFails() {
        ProxyFloatingService service = new ProxyFloatingService(srv.proxy().build());
        // Without the certificate the ping's handshake fails, and the service falls back to v1.
        assertFalse(service.isV2Api());
        // The failed handshake comes back from getLicense as a feign RetryableException whose
        // cause is the SSLException.
        RetryableException e = assertThrows(RetryableException.class, service::getLicense);
        assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLException);
        // No request completes its handshake, so the server records none.
        assertEquals(0, srv.web.getRequestCount());
    }

    @Test
    public void signedRepliesMustBeSignedByTheProxyCertificateKey() throws Exception {
        ProxyFloatingService service = new ProxyFloatingService(srv.proxy().proxyCertPath(certPath).build());
        assertTrue(service.isV2Api());
        // A signature made with the certificate's own private key over the pong body verifies, so
        // the health check passes.
        srv.pingSignature = sign(certificate.keyPair().getPrivate());
        assertTrue(service.serverHealthy());
        // A key from an unrelated certificate produces a signature that does not verify against
        // the proxy certificate.
        srv.pingSignature = sign(new HeldCertificate.Builder().rsa2048().build().keyPair().getPrivate());
        // Feign hands a decoder's exception on wrapped in its DecodeException.
        DecodeException e = assertThrows(DecodeException.class, service::serverHealthy);
        assertTrue(e.getCause() instanceof ZallaVikException);
        assertEquals("Response signature verification failed", e.getCause().getMessage());
    }

    private static String sign(PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // These bytes must match exactly the body TestServer sends for the default "pong" reply.
        signature.update("{\"message\":\"pong\"}".getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
