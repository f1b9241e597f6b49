/*
 * Caches a JWT for the proxy server and logs in again through the Feign login API when the token
 * is absent, cannot be decoded, or is within five minutes of its exp claim. getAuthToken checks
 * the cached token and, when needed, calls refreshToken. refreshToken sends the configured proxy
 * user and password and stores the returned token in a volatile field read by all threads.
 */
package com.zallavik.floating;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.zallavik.floating.api.FloatingServerV2Api;
import com.zallavik.floating.api.FloatingServerV2ApiFactory;
import com.zallavik.floating.dto.LoginRequest;
import com.zallavik.floating.dto.LoginResponse;

import java.util.Date;

/**
 * Manages JWT authentication tokens for proxy server communication
 */
public class AuthTokenManager {

    private volatile String currentToken;
    private final Object tokenLock = new Object();
    private final FloatingServerV2Api api;
    /**
     * 5 * 60 * 1000 = 300000 ms. For example, a token whose exp is 1,000,000 ms is refreshed once
     * the clock reaches 700,000 ms.
     */
    private final long EXPIRATION_BUFFER_MS = 5 * 60 * 1000;
    private final ProxyConfiguration configuration;
    
    public AuthTokenManager(ProxyConfiguration configuration, Gson gson) {
        this.api = FloatingServerV2ApiFactory.buildFeign(configuration, gson);
        this.configuration = configuration;
    }
    
    /**
     * Get the current authentication token for API requests
     * 
     * @return JWT token string, refreshed if missing or about to expire
     */
    public String getAuthToken() {
        if (isTokenExpiredOrMissing()) {
            return refreshToken();
        }
        return currentToken;
    }
    
    /**
     * Force refresh the authentication token
     * 
     * @return new JWT token
     * @throws RuntimeException if the login request fails
     */
    public String refreshToken() {
        // The lock makes concurrent refresh calls run one after another, and each of them still
        // makes its own login request.
        synchronized (tokenLock) {
            try {
                LoginRequest req = LoginRequest.builder()
                        .username(configuration.getProxyUser())
                        .password(configuration.getProxyPass())
                        .build();

                LoginResponse response = api.login(req);
                this.currentToken = response.getToken();

                return this.currentToken;
            } catch (Exception e) {
                // Any failure, including a null response from the login call, reaches the caller
                // as an unchecked exception, and the previous token stays cached.
                throw new RuntimeException("Failed to refresh JWT token", e);
            }
        }
    }
    
    private boolean isTokenExpiredOrMissing() {
        if (currentToken == null || currentToken.isEmpty()) {
            return true;
        }
        
        Date expirationTime = extractExpirationFromToken(currentToken);
        // A token without an exp claim, or one that fails to decode, counts as expired, so every
        // call on it triggers a new login.
        if (expirationTime == null) {
            return true;
        }
        
        long currentTime = System.currentTimeMillis();
        long expirationWithBuffer = expirationTime.getTime() - EXPIRATION_BUFFER_MS;
        
        return currentTime >= expirationWithBuffer;
    }
    
    private Date extractExpirationFromToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        
        try {
            DecodedJWT jwt = JWT.decode(token);
            return jwt.getExpiresAt();
        } catch (JWTDecodeException e) {
            System.err.println("Failed to decode JWT token: " + e.getMessage());
            return null;
        }
    }
}
