/*
 * Signs outgoing requests with HMAC-SHA256 over a string that includes a date, and checks RSA
 * signatures on license data. generateHeaders and addSignatureToHeaders call createSignature,
 * which has createSignatureString add the provider's date to the header map before hmac keys the
 * string with the configured shared key. The verify pair rebuilds a lowercased
 * hardware#identity#validity string and checks it with SHA256withRSA. The public key comes from a
 * bundled PEM resource chosen by the service URL. The date provider and the Mac object are
 * instance state, and the date provider can be replaced after construction.
 */
package com.zallavik.services;

import com.zallavik.BaseConfiguration;
import com.zallavik.LicenseData;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.model.exceptions.ZallaVikServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationService {

    private static final Logger log = LoggerFactory.getLogger(AuthorizationService.class);
    /**
     * Always prints three fractional digits, so an instant with zero millis ends in ":00.000Z"
     * rather than ":00Z"; this keeps the signed text stable.
     */
    public static final DateTimeFormatter DONT_TRUNCATE_ZERO_MILIS = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    /**
     * Not final, so setDateProvider can swap it, for example to pin the signed date.
     */
    private DateProvider dateProvider;
    private final BaseConfiguration configuration;

    /**
     * Recreated and initialized with the shared key on every hmac call.
     */
    private Mac mac;

    public AuthorizationService(BaseConfiguration configuration, DateProvider provider) {
        this.configuration = configuration;
        this.dateProvider = provider;
    }

    public Map<String, String> generateHeaders() {
        return addSignatureToHeaders(new TreeMap<String, String>());
    }

    public Map<String, String> addSignatureToHeaders(Map<String, String> headers) {
        // The signature is computed before Authorization and Content-Type are added, so those two
        // never enter the signed text; the date entry added while signing does stay in the
        // returned map.
        final String signature = createSignature(headers);
        log.debug("Signature: " + signature);
        final String auth = "algorithm=\"hmac-sha256\",headers=\"date\",signature=\"" + signature
                + "\",apikey=\"" + configuration.getApiKey() + "\"";
        headers.put("Authorization", auth);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * Mutates params by adding a "date" entry; every entry present in the map, in its iteration
     * order, is signed.
     */
    public String createSignature(Map<String, String> params) {
        final String toSign = createSignatureString(params);
        return hmac(toSign);
    }


    /**
     * Offline variant: signs the fixed five-line text from createOfflineSignature instead of
     * header entries.
     */
    public String createSignature(String date, String licenseKey, String hardwareId, String apiKey) {
        final String toSign = createOfflineSignature(date, licenseKey, hardwareId, apiKey);
        return hmac(toSign);
    }

    public String createOfflineSignature(String date, String licenseKey, String hardwareId, String apiKey) {
        // Lines are joined with "\n" and have no trailing newline, e.g. "zallaVik\ndate:
        // D\nK\nH\nA".
        return Stream.of("zallaVik", "date: " + date, licenseKey, hardwareId, apiKey).collect(Collectors.joining("\n"));
    }


    public String createSignatureString(Map<String, String> params) {
        final String formattedDate = dateProvider.getFormattedDate();
        log.debug("Date: " + formattedDate);
        params.put("date", formattedDate);
        // With the empty TreeMap from generateHeaders, the only entry is the date, giving
        // "zallaVik\ndate: D" for provider date D.
        return "zallaVik\n" + params.entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("\n"));
    }

    public boolean verify(LicenseData data, String hardwareId, LicenseIdentity licenseIdentity) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException {
        // A missing validity period becomes an empty last field in the signed string.
        Instant validity = data.getValidityPeriod() == null ? null : data.getValidityPeriod().toInstant();
        String dataToVerify = buildSignatureString(validity, hardwareId, licenseIdentity);
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initVerify(buildPublicKey());
        // getBytes() with no argument encodes with the platform default charset.
        sign.update(dataToVerify.getBytes());
        // Standard Base64 decoding; malformed input throws IllegalArgumentException, which the
        // void overload wraps.
        byte[] decodedSignature = Base64.getDecoder().decode(data.getLicenseSignature().getBytes());
        return sign.verify(decodedSignature);
    }

    /**
     * Throws ZallaVikException when the license signature does not verify or cannot be checked,
     * for example without the public key.
     */
    public void verify(LicenseIdentity licenseIdentity, String hardwareId, LicenseData data) {
        boolean verified;
        try {
            verified = verify(data, hardwareId, licenseIdentity);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new ZallaVikException("License signature could not be verified", e);
        }
        if (!verified) {
            throw new ZallaVikException("License signature is not valid");
        }
    }

    private String buildSignatureString(Instant validity, String hardwareId, LicenseIdentity licenseIdentity) {
        String date = validity == null ? "" : DONT_TRUNCATE_ZERO_MILIS.format(validity);
        // Example: hardware "ABC", identity "Key1" and no validity give "abc#key1#"; lowercasing
        // also turns the date's "T" and "Z" into "t" and "z".
        return String.join("#", hardwareId, licenseIdentity.getIdentity(), date).toLowerCase();
    }

    public PublicKey buildPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readPemFile()));
    }

    public byte[] readPemFile() {
        String certificate = null;
        // Any service URL containing "staging" selects the staging key resource; every other URL
        // selects production.
        if (configuration.getServiceURL().contains("staging")) {
            certificate = "staging.pem";
        } else {
            certificate = "production.pem";
        }

        InputStream resourceAsStream = AuthorizationService.class.getClassLoader().getResourceAsStream(certificate);
        PemReader pemReader = new PemReader(new InputStreamReader(resourceAsStream));
        try {
            return pemReader.readPemObject().getContent();
        } catch (IOException e) {
            // A null return makes X509EncodedKeySpec throw NullPointerException in buildPublicKey,
            // so the void verify reports it as ZallaVikException.
            return null;
        }
    }

    /**
     * Returns the Base64 of the 32-byte HMAC-SHA256 digest, always 44 characters. The key is the
     * shared key's UTF-8 bytes.
     */
    public String hmac(String stringToSign) {
        try {
            final byte[] sharedKeyBytes = configuration.getSharedKey().getBytes(StandardCharsets.UTF_8);
            final SecretKeySpec secretKeySpec = new SecretKeySpec(sharedKeyBytes, HMAC_SHA256_ALGORITHM);
            mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(secretKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // The exception is thrown from a method without a throws clause, so callers get it
            // unchecked.
            throw new ZallaVikServerException("Exception during creation hmac", e);
        }
        final byte[] data = stringToSign.getBytes(StandardCharsets.UTF_8);
        final byte[] rawHmac = mac.doFinal(data);
        return Base64.getEncoder().encodeToString(rawHmac);
    }

    public void setDateProvider(DateProvider dateProvider) {
        this.dateProvider = dateProvider;
    }
}
