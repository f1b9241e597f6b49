package com.zallavik.api;

import feign.Retryer;

import java.net.Proxy;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.HostnameVerifier;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public class ApiBuilderHelper {

    private ApiBuilderHelper() {
        // nothing to do
    }

    public static Retryer createRetryer(boolean enabled) {
        return enabled ? new Retryer.Default() : Retryer.NEVER_RETRY;
    }

    /**
     * A null timeout leaves OkHttp's defaults.
     */
    public static void setTimeout(Duration timeout, OkHttpClient.Builder builder) {
        if (timeout != null) {
            builder.connectTimeout(timeout)
                    .readTimeout(timeout)
                    .writeTimeout(timeout)
                    .callTimeout(timeout);
        }
    }

    /**
     * The v1 floating server asks for its user and password: when both are set, its 401 challenge
     * is answered once with Basic credentials.
     */
    public static void addProxySettings(String host, int port, String user, String pass, OkHttpClient.Builder builder) {
        if (user == null || pass == null) {
            return;
        }
        String credential = Credentials.basic(user, pass);
        builder.authenticator((route, response) -> {
            if (credential.equals(response.request().header("Authorization"))) {
                // These credentials were already refused, so give up.
                return null;
            }
            return response.request().newBuilder().header("Authorization", credential).build();
        });
    }

    /**
     * The v2 floating server signs in with JWT (see AuthRequestInterceptor), so no Basic
     * credentials are set; it is reached directly, never through a system proxy.
     */
    public static void addFloatingServerV2Settings(String host, int port, OkHttpClient.Builder builder) {
        builder.proxy(Proxy.NO_PROXY);
    }

    public static void addConnectionSpecs(OkHttpClient.Builder builder, List<ConnectionSpec> connectionSpecs) {
        if (connectionSpecs != null && !connectionSpecs.isEmpty()) {
            builder.connectionSpecs(connectionSpecs);
        }
    }

    public static void setHostnameVerifier(OkHttpClient.Builder builder, HostnameVerifier hostnameVerifier) {
        if (hostnameVerifier != null) {
            builder.hostnameVerifier(hostnameVerifier);
        }
    }
}
