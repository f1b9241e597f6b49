/*
 * Assembles Feign clients for FloatingServerV2Api over an OkHttp client whose timeouts, proxy,
 * connection specs, TLS trust and hostname verification all come from one ProxyConfiguration. Both
 * public builders share the GsonEncoder, the SnakeCaseEncoder query map encoder, the
 * StashErrorDecoder, the retryer and the logger. The second also adds AuthRequestInterceptor and
 * wraps GsonDecoder in FloatingSignatureVerifyingDecoder. Each build call creates its own OkHttp
 * client, and the interceptor variant also creates its own AuthTokenManager, so clients share no
 * connection or token state.
 */
package com.zallavik.floating.api;

import com.google.gson.Gson;
import com.zallavik.api.ApiBuilderHelper;
import com.zallavik.floating.AuthRequestInterceptor;
import com.zallavik.floating.AuthTokenManager;
import com.zallavik.floating.FloatingSignatureVerifyingDecoder;
import com.zallavik.floating.ProxyConfiguration;
import com.zallavik.floating.ProxyFloatingService;
import com.zallavik.internal.utils.SnakeCaseEncoder;
import com.zallavik.internal.utils.StashErrorDecoder;
import com.zallavik.model.exceptions.infrastructure.InfrastructureException;
import com.zallavik.utils.CertFileReader;
import com.zallavik.utils.ZallaVikTrustManager;

import feign.Feign;
import feign.Retryer;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;
import feign.okhttp.OkHttpClient;
import feign.slf4j.Slf4jLogger;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class FloatingServerV2ApiFactory {

    private FloatingServerV2ApiFactory() {
        // nothing to do
    }

    public static FloatingServerV2Api buildFeign(ProxyConfiguration configuration, Gson gson) {
        // Retrying is decided once from isEnableRetrying, and the resulting Retryer stays fixed
        // for the lifetime of this client.
        Retryer retryer = ApiBuilderHelper.createRetryer(configuration.isEnableRetrying());

        return Feign.builder()
                .queryMapEncoder(new SnakeCaseEncoder())
                .logLevel(configuration.getRequestLogging())
                .errorDecoder(new StashErrorDecoder(gson))
                .client(new OkHttpClient(buildHttpClient(configuration)))
                .retryer(retryer)
                .decoder(new GsonDecoder(gson))
                .encoder(new GsonEncoder(gson))
                .logger(new Slf4jLogger(ProxyFloatingService.class))
                .target(FloatingServerV2Api.class, configuration.getApiUrlV2());
    }

    /**
     * Every request goes through AuthRequestInterceptor, which gets a token manager built from the
     * same configuration and Gson. Every decoded reply passes through
     * FloatingSignatureVerifyingDecoder before the caller sees it.
     */
    public static FloatingServerV2Api buildFeignWithAuthInterceptor(ProxyConfiguration configuration, Gson gson) {
        Retryer retryer = ApiBuilderHelper.createRetryer(configuration.isEnableRetrying());

        return Feign.builder()
                .queryMapEncoder(new SnakeCaseEncoder())
                .logLevel(configuration.getRequestLogging())
                .errorDecoder(new StashErrorDecoder(gson))
                .client(new OkHttpClient(buildHttpClient(configuration)))
                .retryer(retryer)
                .requestInterceptor(new AuthRequestInterceptor(new AuthTokenManager(configuration, gson), configuration))
                .decoder(new FloatingSignatureVerifyingDecoder(new GsonDecoder(gson), configuration))
                .encoder(new GsonEncoder(gson))
                .logger(new Slf4jLogger(ProxyFloatingService.class))
                .target(FloatingServerV2Api.class, configuration.getApiUrlV2());
    }

    private static okhttp3.OkHttpClient buildHttpClient(ProxyConfiguration configuration) {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        ApiBuilderHelper.setTimeout(configuration.getRequestTimeout(), builder);
        ApiBuilderHelper.addFloatingServerV2Settings(configuration.getProxyHost(), configuration.getProxyPort(), builder);
        ApiBuilderHelper.addConnectionSpecs(builder, configuration.getConnectionSpecs());

        configureSSL(configuration, builder);
        return builder.build();
    }

    private static void configureSSL(ProxyConfiguration configuration, okhttp3.OkHttpClient.Builder builder) {
        // When readPEM yields null, an empty array is passed, so the trust manager receives no
        // extra certificate beyond what it trusts by itself.
        X509Certificate proxyCertificate = CertFileReader.readPEM(configuration.getProxyCertPath());
        boolean trustCustomProxyCert = proxyCertificate != null;
        X509Certificate[] additionalTrustedCerts = trustCustomProxyCert
                ? new X509Certificate[]{proxyCertificate}
                : new X509Certificate[0];

        ZallaVikTrustManager trustManager = new ZallaVikTrustManager(additionalTrustedCerts);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the JDK choose its default source.
            context.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(context.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Any failure while creating or initializing the TLS context surfaces from the build
            // methods as an unchecked InfrastructureException.
            throw new InfrastructureException(e);
        }
        // Hostname checking is set separately from certificate trust, and the configured verifier
        // applies in addition to the trust manager.
        ApiBuilderHelper.setHostnameVerifier(builder, configuration.getHostnameVerifier());
    }
}
