/*
 * Adds the current bearer token to each outgoing Feign request. The token comes from the shared
 * AuthTokenManager. Requests are left untouched when user auth is disabled in the configuration or
 * the request path is exactly /ping.
 */
package com.zallavik.floating;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * Interceptor that automatically adds JWT authentication headers to requests
 */
public class AuthRequestInterceptor implements RequestInterceptor {
    
    private final AuthTokenManager tokenManager;
    private final ProxyConfiguration config;
    
    public AuthRequestInterceptor(AuthTokenManager tokenManager, ProxyConfiguration config) {
        this.tokenManager = tokenManager;
        this.config = config;
    }
    
    @Override
    public void apply(RequestTemplate template) {
        String url = template.url();
        // This is an exact string match, so any other path, even one starting with /ping, still
        // gets a token.
        if (config.isDisableUserAuth() || 
            url.equals("/ping")) {
            return;
        }

        String accessToken = tokenManager.getAuthToken();

        // A null or empty token sends the request with no Authorization header at all.
        if (accessToken != null && !accessToken.isEmpty()) {
            template.header("Authorization", "Bearer " + accessToken);
        }
            
    }
}
