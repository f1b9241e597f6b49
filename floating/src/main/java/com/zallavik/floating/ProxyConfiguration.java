/*
 * Immutable settings made with a Lombok builder. Fields left unset are null, zero or false, except
 * the ones marked as defaults. Those start with the shutdown hook, periodic registration and
 * retrying on, no request logging, the per-process identity and a no-op register subscriber. The
 * two URL getters join the host and the port.
 */
package com.zallavik.floating;

import com.zallavik.IdentityProvider;
import com.zallavik.identity.HardwareIdStrategy;

import feign.Logger;

import java.time.Duration;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import lombok.Builder;
import lombok.Getter;
import okhttp3.ConnectionSpec;

/**
 * Settings of the floating server that ProxyFloatingService talks to.
 */
@Getter
@Builder
public class ProxyConfiguration {
    private final String product;
    /**
     * Host with its scheme, e.g. "http://localhost".
     */
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPass;
    private final String proxyCertPath;
    private final boolean disableUserAuth;
    @Builder.Default
    private final boolean addShutdownHook = true;
    @Builder.Default
    private final boolean enablePeriodicRegister = true;
    @Builder.Default
    private final boolean enableRetrying = true;
    @Builder.Default
    private final Logger.Level requestLogging = Logger.Level.NONE;
    /**
     * Null leaves OkHttp's default timeouts.
     */
    private final Duration requestTimeout;
    private final List<ConnectionSpec> connectionSpecs;
    private final HostnameVerifier hostnameVerifier;
    @Builder.Default
    private final IdentityProvider identityProvider = HardwareIdStrategy.ONCE_PER_PROCESS;
    @Builder.Default
    private final ProxyRegisterSubscriber proxyRegisterSubscriber = new ProxyRegisterSubscriber.IgnoreRegisterEventSubscriber();

    public String getApiUrlV1() {
        return proxyHost + ":" + proxyPort;
    }

    public String getApiUrlV2() {
        return getApiUrlV1() + "/api/v2";
    }
}
