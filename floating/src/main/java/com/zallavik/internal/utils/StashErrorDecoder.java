/*
 * Reads the error body as UTF-8 JSON with Gson. A parsed ErrorResponse becomes the content of the
 * exception. An unreadable or malformed body gives an exception with the status message and the
 * cause. A missing or empty body falls back to the status message alone.
 */
package com.zallavik.internal.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zallavik.model.ErrorResponse;
import com.zallavik.model.exceptions.ZallaVikServerException;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Turns an error response into a ZallaVikServerException carrying the server's ErrorResponse.
 */
public class StashErrorDecoder implements ErrorDecoder {

    private final Gson gson;

    public StashErrorDecoder(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Exception decode(String methodKey, Response response) {
        // For example, a 404 gives "Request failed with HTTP status 404".
        String message = "Request failed with HTTP status " + response.status();
        if (response.body() != null) {
            try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {
                ErrorResponse errorResponse = gson.fromJson(reader, ErrorResponse.class);
                if (errorResponse != null) {
                    return new ZallaVikServerException(errorResponse);
                }
            } catch (IOException | JsonParseException e) {
                return new ZallaVikServerException(message, e);
            }
        }
        return new ZallaVikServerException(message);
    }
}
