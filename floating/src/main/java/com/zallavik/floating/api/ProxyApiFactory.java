/*
 * Creates the HTTP client for `ProxyAPI`, aimed at the configuration's v1 API URL. `buildFeign` is
 * the entry point. It sets up Feign with Gson for request and response bodies, a snake-case
 * query-map encoder, an error decoder and a retryer chosen by a configuration flag.
 * `buildHttpClient` supplies the underlying OkHttp client with timeout, outbound proxy and
 * connection-spec settings. `configureSSL` then sets the trust and hostname rules before the
 * client is built.
 */
package com.zallavik.floating.api;

import com.google.gson.Gson;
import com.zallavik.api.ApiBuilderHelper;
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

public class ProxyApiFactory {

    /**
     * The private constructor stops instantiation, since the class is only reached through its
     * static factory method.
     */
    private ProxyApiFactory() {
    }

    public static ProxyAPI buildFeign(ProxyConfiguration configuration, Gson gson) {
        // Whether failed calls are retried depends only on the `isEnableRetrying` flag, which is
        // passed to the shared helper.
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
                .target(ProxyAPI.class, configuration.getApiUrlV1());
    }

    private static okhttp3.OkHttpClient buildHttpClient(ProxyConfiguration configuration) {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        ApiBuilderHelper.setTimeout(configuration.getRequestTimeout(), builder);
        ApiBuilderHelper.addProxySettings(configuration.getProxyHost(), configuration.getProxyPort(),
                configuration.getProxyUser(), configuration.getProxyPass(), builder);
        ApiBuilderHelper.addConnectionSpecs(builder, configuration.getConnectionSpecs());

        // TLS setup runs after the other builder settings and before `build()`, because a built
        // OkHttp client can no longer be changed.
        configureSSL(configuration, builder);
        return builder.build();
    }

    private static void configureSSL(ProxyConfiguration configuration, okhttp3.OkHttpClient.Builder builder) {
        X509Certificate proxyCertificate = CertFileReader.readPEM(configuration.getProxyCertPath());
        // If no certificate comes back from the PEM path (null), the trust manager gets an empty
        // extra-certificate array instead of an array holding null.
        boolean trustCustomProxyCert = proxyCertificate != null;
        X509Certificate[] additionalTrustedCerts = trustCustomProxyCert ? new X509Certificate[]{proxyCertificate} : new X509Certificate[]{};
        ZallaVikTrustManager trustManager = new ZallaVikTrustManager(additionalTrustedCerts);

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null `SecureRandom`
            // selects the default source. The same trust manager instance is given to OkHttp so
            // that it checks certificates with the same rules as the socket factory.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            throw new InfrastructureException(e);
        }
        ApiBuilderHelper.setHostnameVerifier(builder, configuration.getHostnameVerifier());
    }
}
