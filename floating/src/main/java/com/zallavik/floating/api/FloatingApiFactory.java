/*
 * Builds the Feign client for FloatingLicenseApi by taking the shared builder from
 * ZallaVikApiBuilderFactory, replacing its logger and pointing it at the configured API URL.
 */
package com.zallavik.floating.api;

import com.google.gson.Gson;
import com.zallavik.api.ZallaVikApiBuilderFactory;
import com.zallavik.floating.FloatingConfiguration;
import com.zallavik.floating.FloatingLicenseService;
import com.zallavik.services.AuthorizationService;

import feign.slf4j.Slf4jLogger;

public class FloatingApiFactory {

    private FloatingApiFactory() {
        // nothing to do
    }

    public static FloatingLicenseApi buildFeign(FloatingConfiguration configuration, Gson gson, AuthorizationService authService) {
        // Log output is attributed to the FloatingLicenseService category.
        return ZallaVikApiBuilderFactory.createFeign(configuration, gson, authService)
                .logger(new Slf4jLogger(FloatingLicenseService.class))
                .target(FloatingLicenseApi.class, configuration.getApiUrl());
    }
}
