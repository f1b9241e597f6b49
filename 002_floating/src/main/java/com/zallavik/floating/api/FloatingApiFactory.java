package com.zallavik.floating.api;

import com.google.gson.Gson;
import com.zallavik.api.AuthorizationService;
import com.zallavik.api.ZallaVikApiBuilderFactory;
import com.zallavik.floating.FloatingConfiguration;
import com.zallavik.floating.FloatingLicenseService;

import feign.slf4j.Slf4jLogger;

public class FloatingApiFactory {

    private FloatingApiFactory() {
        // nothing to do
    }

    public static FloatingApi buildFeign(FloatingConfiguration configuration, Gson gson, AuthorizationService authService) {
        return ZallaVikApiBuilderFactory.createFeign(configuration, gson, authService)
                .logger(new Slf4jLogger(FloatingLicenseService.class))
                .target(FloatingApi.class, configuration.getApiUrl());
    }
}
