/*
 * Assembles a Feign builder whose query maps become snake_case parameters, whose error responses
 * become ZallaVikServerException through StashErrorDecoder, and whose JSON goes both ways through
 * the one Gson given. Request logging and retrying come from the BaseConfiguration. The OkHttp
 * logging level is mapped onto Feign's level, and retrying is switched on or off through
 * ApiBuilderHelper.createRetryer.
 */
package com.zallavik.api;

import com.google.gson.Gson;
import com.zallavik.BaseConfiguration;
import com.zallavik.internal.utils.SnakeCaseEncoder;
import com.zallavik.internal.utils.StashErrorDecoder;
import com.zallavik.services.AuthorizationService;

import feign.Feign;
import feign.Logger;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;
import feign.okhttp.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Feign builder for the licence API: every request carries the signed headers of the
 * AuthorizationService. Callers add the logger and the target.
 */
public class ZallaVikApiBuilderFactory {

    private ZallaVikApiBuilderFactory() {
        // nothing to do
    }

    /**
     * The interceptor calls generateHeaders on every request, so the headers are computed per call
     * rather than once when the builder is made.
     */
    public static Feign.Builder createFeign(BaseConfiguration configuration, Gson gson, AuthorizationService authorizationService) {
        return Feign.builder()
                .queryMapEncoder(new SnakeCaseEncoder())
                .logLevel(logLevel(configuration.getRequestLogging()))
                .errorDecoder(new StashErrorDecoder(gson))
                .client(new OkHttpClient())
                .retryer(ApiBuilderHelper.createRetryer(configuration.isEnableRetrying()))
                .requestInterceptor(template -> authorizationService.generateHeaders()
                        .forEach((name, value) -> template.header(name, value)))
                .decoder(new GsonDecoder(gson))
                .encoder(new GsonEncoder(gson));
    }

    /**
     * The mapping is BASIC to BASIC, HEADERS to HEADERS and BODY to FULL. Null and any other
     * level, such as NONE, give NONE.
     */
    private static Logger.Level logLevel(HttpLoggingInterceptor.Level level) {
        if (level == null) {
            return Logger.Level.NONE;
        }
        switch (level) {
            case BASIC:
                return Logger.Level.BASIC;
            case HEADERS:
                return Logger.Level.HEADERS;
            case BODY:
                return Logger.Level.FULL;
            default:
                return Logger.Level.NONE;
        }
    }
}
